/*
 * Groups financial titles into duplicatas and optionally renegotiates and prints them. A factory
 * loads the titles whose NUFIN values are in the grouping parameters and buckets them by a break
 * key built from configurable fields. After that, calcularTotais reports totals, formarDuplicatas
 * stamps and saves each group (split into boletos when nosso número is requested), or
 * solicitarReimpressoes reprints titles that already have a duplicata number. The map
 * duplicatasFormadas links these steps: formation and the reprint grouping fill it, and printing
 * and getResultDuplicata read it. formarDuplicatas also advances
 * preferenciasDuplicata.numeroInicialDuplicata.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.financeiro.helper.ImpressaoFinanceiroHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FormacaoDuplicataHelper {
	/**
	 * Number of "?" placeholders in the commission check query, so each execution checks up to
	 * this many NUFIN values.
	 */
	private static final int NUMERO_LINHAS = 100;
	/**
	 * Ends every field value in a break key and joins company and number in the ChaveDuplicata
	 * hash.
	 */
	private static final String SEPARADOR_QUEBRA = ":";
	/**
	 * RECDESP value of an expense title. Together with RECEITA it is also the sign applied to
	 * VLRDESDOB in totalizaDuplicatas.
	 */
	private static final int DESPESA = -1;
	private static final int RECEITA = 1;

	private AgrupamentoParams agrupamentoParams;
	private PreferenciasDuplicata preferenciasDuplicata;

	private EntityFacade dwfFacade;
	private Collection<DynamicVO> titulos;
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private Map<String, List<DynamicVO>> titulosAgrupadosDeAcordoComAsQuebras;
	/**
	 * Key is company plus duplicata number, and the value holds the NUFINs of that duplicata's
	 * titles. The printing steps and getResultDuplicata read it.
	 */
	private Map<ChaveDuplicata, Collection<BigDecimal>> duplicatasFormadas;
	/**
	 * Set when a boleto print is requested for an expense title, which is skipped instead of
	 * printed.
	 */
	private Boolean temDespesaImpBoleto = false;
	private Boolean retAgruparSeHouverMaisDeUmTitulo = false;

	/**
	 * Collects the messages for duplicatas that failed to reprint, one per line after a heading.
	 */
	private StringBuffer infoDuplicatasInvalidas = new StringBuffer();

	/**
	 * Cria uma instância do helper sem parâmetros de agrupamento nem preferências.
	 * 
	 * @return
	 * @throws Exception
	 */
	public static FormacaoDuplicataHelper getInstance() throws Exception {
		return getInstance((AgrupamentoParams) null);
	}

	/**
	 * Cria nova instância do helper agrupando de acordo com as informações passadas
	 * em params.
	 * 
	 * @param params Informações do agrupamento.
	 * @return
	 * @throws Exception
	 */
	public static FormacaoDuplicataHelper getInstance(AgrupamentoParams params) throws Exception {
		return getInstance(params, null);
	}

	/**
	 * Cria nova instância do helper agrupando de acordo com as informações passadas
	 * em agrupamentoParams.
	 * 
	 * @param agrupamentoParams     Informações do agrupamento.
	 * @param preferenciasDuplicata Preferências utilizadas para geração da duplicata
	 * @return
	 * @throws Exception
	 */
	public static FormacaoDuplicataHelper getInstance(AgrupamentoParams agrupamentoParams,
			PreferenciasDuplicata preferenciasDuplicata) throws Exception {
		// The parameters must be assigned before grouping, because
		// agrupaTitulosDeAcordoComAsQuebras reads both agrupamentoParams and, indirectly, nothing
		// else, so a helper returned here already holds its groups.
		FormacaoDuplicataHelper helper = new FormacaoDuplicataHelper();
		helper.agrupamentoParams = agrupamentoParams;
		helper.preferenciasDuplicata = preferenciasDuplicata;
		helper.agrupaTitulosDeAcordoComAsQuebras();
		return helper;
	}

	private FormacaoDuplicataHelper() {
		dwfFacade = EntityFacadeFactory.getDWFFacade();
		titulosAgrupadosDeAcordoComAsQuebras = new TreeMap<String, List<DynamicVO>>();
		duplicatasFormadas = new HashMap<ChaveDuplicata, Collection<BigDecimal>>();
		impressoesSolicitadas = new ArrayList<>();
	}

	/**
	 * Rebuilds the groups from scratch: it reloads titulos and clears the map, so calling it again
	 * gives no duplicate entries. The map is a TreeMap, so groups are visited in the string order
	 * of their break keys.
	 */
	private void agrupaTitulosDeAcordoComAsQuebras() throws Exception {
		loadFinanceiros();

		titulosAgrupadosDeAcordoComAsQuebras.clear();
		for (DynamicVO tituloVO : titulos) {
			String quebra = buildQuebra(tituloVO);
			List<DynamicVO> titulosDaQuebra = titulosAgrupadosDeAcordoComAsQuebras.get(quebra);
			if (titulosDaQuebra == null) {
				titulosDaQuebra = new ArrayList<>();
				titulosAgrupadosDeAcordoComAsQuebras.put(quebra, titulosDaQuebra);
			}
			titulosDaQuebra.add(tituloVO);
		}

		// Single-title groups are dropped only here. titulos keeps them, so calcularTotais still
		// counts them in the revenue and expense totals.
		if (agrupamentoParams.agruparApenasSeHouverMaisDeUmTitulo) {
			removeQuebrasComMenosDeDoisTitulos();
		}
	}

	private void loadFinanceiros() throws Exception {
		assert agrupamentoParams != null : "Parâmetros de agrupamento não podem ser nulos";

		// financeiros is cast to List, so it must actually be a List or this throws
		// ClassCastException. The IN query is run in batches of at most 1000 values.
		Collection<Collection<BigDecimal>> splitedParams = CollectionUtils
				.splitList((List<BigDecimal>) agrupamentoParams.financeiros, 1_000);

		titulos = new ArrayList<DynamicVO>();
		for (Collection<BigDecimal> collection : splitedParams) {
			// Pula a iteração atual caso não encontre objetos para varrer
			if (collection.size() == 0) {
				continue;
			}

			// The $IN...IN$ form expands the collection argument into an IN list on NUFIN. Results
			// of all batches are appended to titulos.
			FinderWrapper titulosFinder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]");
			titulosFinder.setMaxResults(-1);
			titulosFinder.setFinderArguments(new Object[] { collection });

			Collection<DynamicVO> t = dwfFacade.findByDynamicFinderAsVO(titulosFinder);
			titulos.addAll(t);
		}
	}

	/**
	 * Splits into size-long views of the list using subList. Example: 2500 items with size 1000
	 * give 3 batches of 1000, 1000 and 500. With 2000 items, numBatches is 3, so the last batch is
	 * the empty subList(2000, 2000). An empty list gives one empty batch.
	 */
	public static Collection<Collection<BigDecimal>> splitList(List<BigDecimal> list, int size) {
		int numBatches = (list.size() / size) + 1;
		Collection<Collection<BigDecimal>> set = new ArrayList<Collection<BigDecimal>>();
		for (int index = 0; index < numBatches; index++) {
			int count = index + 1;
			int fromIndex = Math.max((count - 1) * size, 0);
			int toIndex = Math.min(count * size, list.size());
			set.add(list.subList(fromIndex, toIndex));
		}
		return set;
	}

	/**
	 * Builds the break key by appending each field value followed by ":". Example: fields CODPARC
	 * and CODEMP with values 12 and 3 give "12:3:". Titles with equal keys form one group.
	 */
	@SuppressWarnings("all")
	private String buildQuebra(DynamicVO tituloVO) {
		StringBuilder quebra = new StringBuilder();
		for (String campo : agrupamentoParams.camposQuebra) {
			Object valorCampo = tituloVO.getProperty(campo.trim());

			// Timestamps lose their time part, so two titles on the same day with different times
			// still share a key.
			if (tituloVO.getProperty(campo.trim()) instanceof Timestamp) {
				valorCampo = TimeUtils.clearTime(((Timestamp) tituloVO.getProperty(campo.trim())));
			}
			// A missing value is appended as "null", so titles that all lack the field still group
			// together.
			quebra.append(valorCampo + SEPARADOR_QUEBRA);
		}
		return quebra.toString();
	}

	/**
	 * Uses the iterator's remove because removing through the map while iterating its entry set
	 * would throw ConcurrentModificationException.
	 */
	private void removeQuebrasComMenosDeDoisTitulos() throws Exception {
		for (Iterator<Map.Entry<String, List<DynamicVO>>> ite = titulosAgrupadosDeAcordoComAsQuebras.entrySet()
				.iterator(); ite.hasNext();) {
			Map.Entry<String, List<DynamicVO>> entry = ite.next();
			if (entry.getValue().size() < 2) {
				ite.remove();
			}
		}

		// The flag tells the caller that grouping left no duplicata to form.
		if (titulosAgrupadosDeAcordoComAsQuebras.size() == 0) {
			retAgruparSeHouverMaisDeUmTitulo = true;
		}
	}

	/**
	 * Calcula os totais dos títulos agrupados
	 * 
	 * @return
	 * @throws Exception
	 */
	public TotalizacaoDuplicatas calcularTotais() throws Exception {
		// Revenue and expense totals cover every loaded title, while the duplicata total covers
		// only titles that remain in a group.
		assert titulos != null : "Coleção de títulos não pode ser nula!";

		TotalizacaoDuplicatas totalizacao = new TotalizacaoDuplicatas();
		totalizaReceitas(totalizacao);
		totalizaDespesas(totalizacao);
		totalizaDuplicatas(totalizacao);
		return totalizacao;
	}

	private void totalizaReceitas(TotalizacaoDuplicatas totalizacao) {
		for (DynamicVO tituloVO : titulos) {
			BigDecimal valorDesdobramento = tituloVO.asBigDecimal("VLRDESDOB");
			if (tituloVO.asInt("RECDESP") == RECEITA) {
				totalizacao.quantidadeReceitas++;
				totalizacao.valorReceitas = totalizacao.valorReceitas.add(valorDesdobramento);
			}
		}
	}

	private void totalizaDespesas(TotalizacaoDuplicatas totalizacao) {
		for (DynamicVO tituloVO : titulos) {
			BigDecimal valorDesdobramento = tituloVO.asBigDecimal("VLRDESDOB");
			if (tituloVO.asInt("RECDESP") == DESPESA) {
				totalizacao.quantidadeDespesas++;
				totalizacao.valorDespesas = totalizacao.valorDespesas.add(valorDesdobramento);
			}
		}
	}

	private void totalizaDuplicatas(TotalizacaoDuplicatas totalizacao) {
		// Counts groups, or boleto chunks when nosso número is calculated, so it can be larger
		// than the number of groups.
		totalizacao.quantidadeDuplicatas = getDuplicatasAsCollection().size();

		for (String quebra : titulosAgrupadosDeAcordoComAsQuebras.keySet()) {
			List<DynamicVO> titulosDuplicata = titulosAgrupadosDeAcordoComAsQuebras.get(quebra);
			for (DynamicVO tituloVO : titulosDuplicata) {
				BigDecimal valorDesdobramento = tituloVO.asBigDecimal("VLRDESDOB");
				BigDecimal recdesp = tituloVO.asBigDecimal("RECDESP");
				// RECDESP is 1 or -1, so expenses subtract. Example: a revenue of 100 and an
				// expense of 30 in the groups give valorDuplicatas 70.
				BigDecimal valorLiquido = valorDesdobramento.multiply(recdesp);
				totalizacao.valorDuplicatas = totalizacao.valorDuplicatas.add(valorLiquido);
			}
		}
	}

	/**
	 * Forma as duplicatas com título das agrupados de acordo com a quebra e
	 * preferências.
	 * 
	 * @return Número de duplicatas formadas.
	 * @throws Exception
	 * @throws PersistenceException
	 */
	public int formarDuplicatas() throws Exception, PersistenceException {
		// Runs before any title is changed, so a title that is the origin of a commission aborts
		// formation with nothing saved.
		verificarSeAlgumTituloEhOrigemDeComissao();

		Collection<List<DynamicVO>> listaDuplicatas = getDuplicatasAsCollection();
		int numeroDuplicatasFormadas = 0;

		for (List<DynamicVO> duplicata : listaDuplicatas) {
			processarDuplicata(duplicata);
			// Only matters when the duplicata number is given by the user. Consecutive duplicatas
			// then receive n, n+1, n+2 through getChaveDuplicata.
			preferenciasDuplicata.numeroInicialDuplicata++;
			numeroDuplicatasFormadas++;
		}

		if (preferenciasDuplicata.imprimirDuplicata) {
			solicitarImpressoes();
		}

		return numeroDuplicatasFormadas;
	}

	/**
	 * Throws as soon as any TGFCOM row has NUFINORIG among the given titles and NUNOTAORIG equal
	 * to 0. The session is closed in the finally block whether the check passes or throws.
	 */
	private void verificarSeAlgumTituloEhOrigemDeComissao() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql sqlComissoes = new NativeSql(jdbc);
			sqlComissoes.appendSql(" SELECT 1");
			sqlComissoes.appendSql(" FROM TGFCOM COM");
			sqlComissoes.appendSql(" WHERE COM.NUFINORIG IN (");
			// Builds a fixed list of 99 "?," plus a final "?", so the SQL text is the same for
			// every block and the statement can be reused.
			for (int i = 0; i < NUMERO_LINHAS - 1; i++) {
				sqlComissoes.appendSql("?,");
			}
			sqlComissoes.appendSql(" ?)");
			sqlComissoes.appendSql("	AND COM.NUNOTAORIG = 0");
			sqlComissoes.setReuseStatements(true);

			BigDecimal[] arrayDosNumerosFinanceiro = agrupamentoParams.financeiros.toArray(new BigDecimal[0]);
			// Quantidade de blocos de NUMERO_LINHAS necessários para cobrir todos os
			// números de financeiro.
			int numeroDeRepeticoes = (arrayDosNumerosFinanceiro.length + NUMERO_LINHAS - 1) / NUMERO_LINHAS;
			// Example: 250 titles give (250 + 99) / 100 = 3 blocks. The third block binds titles
			// 200 to 249 and fills the remaining 50 slots with -1.
			for (int i = 0; i < numeroDeRepeticoes; i++) {
				int jIni = i * NUMERO_LINHAS;
				int jFin = jIni + NUMERO_LINHAS;
				for (int j = jIni; j < jFin; j++) {
					// Em caso de nao encontrar mais números de financeiros defini o valor negativo
					// para que seja
					// setado na proxima execucao
					// do sqlComissoes sem que acabe encontrando um numero valido.
					if (j < arrayDosNumerosFinanceiro.length) {
						sqlComissoes.addParameter(arrayDosNumerosFinanceiro[j]);
					} else {
						// -1 pads the unused placeholders so that every block binds exactly
						// NUMERO_LINHAS parameters.
						sqlComissoes.addParameter(BigDecimal.ONE.negate());
					}
				}

				ResultSet rset = sqlComissoes.executeQuery();
				// Any row at all is enough to reject the whole request.
				if (rset.next()) {
					rset.close();
					throw new Exception("Impossível formar duplicatas.\nExistem títulos que são origem de comissão.");
				}
				// Parameters are cleared so the next block binds its values from the first
				// placeholder again.
				sqlComissoes.cleanParameters();
			}

		} finally {
			jdbc.closeSession();
		}
	}

	/**
	 * Without nosso número this returns the live values view of the group map. With it, each group
	 * is replaced by its boleto chunks in group order. preferenciasDuplicata may be null here, as
	 * when only totals are computed.
	 */
	private Collection<List<DynamicVO>> getDuplicatasAsCollection() {
		Collection<List<DynamicVO>> listaDuplicatas = this.titulosAgrupadosDeAcordoComAsQuebras.values();
		if (this.preferenciasDuplicata != null && this.preferenciasDuplicata.calcularNossoNumero) {
			Collection<List<DynamicVO>> titulosDuplicatas = new ArrayList<List<DynamicVO>>();
			for (List<DynamicVO> duplicata : listaDuplicatas) {
				titulosDuplicatas.addAll(divideDuplicataEmBoletos(duplicata));
			}
			listaDuplicatas = titulosDuplicatas;
		}
		return listaDuplicatas;
	}

	/**
	 * Starts a new chunk every quantidadeTitulosBoleto titles. Example: 5 titles with a chunk size
	 * of 2 give chunks of 2, 2 and 1. A chunk size of 0 makes the modulo throw
	 * ArithmeticException.
	 */
	private Collection<List<DynamicVO>> divideDuplicataEmBoletos(List<DynamicVO> titulosPorQuebra) {
		Collection<List<DynamicVO>> listaBoletos = new ArrayList<List<DynamicVO>>();

		List<DynamicVO> boleto = null;

		int i = 0;

		for (DynamicVO tituloVO : titulosPorQuebra) {
			if (i % this.preferenciasDuplicata.quantidadeTitulosBoleto == 0) {
				boleto = new ArrayList<DynamicVO>();
				listaBoletos.add(boleto);
			}
			boleto.add(tituloVO);
			i++;
		}

		return listaBoletos;
	}

	private void processarDuplicata(List<DynamicVO> duplicata) throws Exception, PersistenceException {
		// The company for the key comes from the first title, before the list is sorted by due
		// date.
		ChaveDuplicata chaveDuplicata = getChaveDuplicata(duplicata.iterator().next());
		// Sorts the duplicata's list in place by DTVENC, so the titles below are stamped and saved
		// from the earliest due date onward.
		Timestamp dataVencimento = calculaAjusteNoVencimento(duplicata);
		Collection<BigDecimal> nufinsDuplicata = new ArrayList<BigDecimal>();

		for (DynamicVO financeiroDuplicataVO : duplicata) {
			// The checks run per title inside the loop, so an invalid title throws before
			// salvarDuplicata. Titles already stamped in this duplicata then stay unsaved, but
			// duplicatas formed earlier remain saved.
			if (preferenciasDuplicata.informarNumeroDuplicataDespesa
					&& financeiroDuplicataVO.asInt("RECDESP") != DESPESA) {
				throw new IllegalArgumentException(
						"Número de duplicata somente pode ser informado quando todos os títulos são Despesa.");
			}

			if (preferenciasDuplicata.duplicataSimplificada && (preferenciasDuplicata.codigoBarras != null
					|| preferenciasDuplicata.linhaDigitavel != null)) {
				if (financeiroDuplicataVO.asInt("RECDESP") != DESPESA) {
					throw new IllegalArgumentException(
							"Código de Barras ou Linha Digitável só podem ser informados quando todos os títulos são Despesa.");
				}
			}

			// Every title of the duplicata gets the same number, due date, bank and account.
			setDadosDuplicata(financeiroDuplicataVO, dataVencimento, chaveDuplicata.numeroDuplicata);
			nufinsDuplicata.add(financeiroDuplicataVO.asBigDecimal("NUFIN"));
		}

		// The changed value objects are pushed into the persistent entities only here.
		Collection<PersistentLocalEntity> duplicataEntities = salvarDuplicata(duplicata);
		duplicatasFormadas.put(chaveDuplicata, nufinsDuplicata);

		// A single-title duplicata is never renegotiated, even when the preference asks for it.
		boolean gerarRenegociacao = duplicata.size() > 1 && this.preferenciasDuplicata.gerarRenegociacao;
		if (gerarRenegociacao) {
			renegociarDuplicata(duplicataEntities);
		}
	}

	/**
	 * The number comes from ComercialUtils.pegaCodigoTGFNUM for the title's company. When the user
	 * supplies numbers for expenses, it comes from the current numeroInicialDuplicata instead.
	 * CODEMP falls back to zero, so the key constructor never sees a null company.
	 */
	private ChaveDuplicata getChaveDuplicata(DynamicVO finVO) throws Exception {
		BigDecimal codigoEmpresa = finVO.asBigDecimalOrZero("CODEMP");
		BigDecimal numeroDuplicata = null;
		if (!preferenciasDuplicata.informarNumeroDuplicataDespesa) {
			numeroDuplicata = ComercialUtils.pegaCodigoTGFNUM("NUMDUPL", "Financeiro", "TGFFIN", "DUPLICATAS",
					codigoEmpresa);
		} else {
			numeroDuplicata = BigDecimal.valueOf(preferenciasDuplicata.numeroInicialDuplicata);
		}
		return new ChaveDuplicata(codigoEmpresa, numeroDuplicata);
	}

	/**
	 * PRIMEIRO and ULTIMO pick the earliest or latest due date after sorting, MEDIA averages the
	 * distances, and FIXO uses the preference date unchanged. A null ajusteVencimentos makes the
	 * switch throw NullPointerException before reaching the default case.
	 */
	private Timestamp calculaAjusteNoVencimento(List<DynamicVO> titulosList) throws Exception {
		Comparator<DynamicVO> dataVencimentoComparator = new Comparator<DynamicVO>() {
			public int compare(DynamicVO o1, DynamicVO o2) {
				return o1.asTimestamp("DTVENC").compareTo(o2.asTimestamp("DTVENC"));
			}
		};

		Collections.sort(titulosList, dataVencimentoComparator);

		switch (preferenciasDuplicata.ajusteVencimentos) {
		case PRIMEIRO:
			return titulosList.get(0).asTimestamp("DTVENC");
		case ULTIMO:
			return titulosList.get(titulosList.size() - 1).asTimestamp("DTVENC");
		case MEDIA:
			return dataMedia(titulosList);
		case FIXO:
			return preferenciasDuplicata.dataVencimento;
		default:
			throw new IllegalArgumentException(
					"Tipo de ajuste desconhecido: " + preferenciasDuplicata.ajusteVencimentos);
		}
	}

	/**
	 * Starts from today, subtracts the rounded-up average day difference, and returns the
	 * resulting date.
	 */
	private Timestamp dataMedia(List<DynamicVO> titulosList) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(TimeUtils.getToday());

		int distanciaMediaEmDias = distanciaMediaEmDias(titulosList, new Timestamp(calendar.getTimeInMillis()));
		calendar.add(Calendar.DATE, -distanciaMediaEmDias);

		return new Timestamp(calendar.getTimeInMillis());
	}

	/**
	 * Sums the TimeUtils.getDifference day counts between today and each due date (with its time
	 * cleared), then divides by the number of titles and rounds up. Example: differences of 10 and
	 * 21 give 15.5, which rounds to 16. An empty list would divide by zero.
	 */
	private int distanciaMediaEmDias(List<DynamicVO> titulosList, Timestamp now) {
		double somaDias = 0.0;
		for (DynamicVO tituloVO : titulosList) {
			Timestamp dataVencimento = tituloVO.asTimestamp("DTVENC");
			// This clears the time on the Timestamp object returned for DTVENC itself.
			dataVencimento.setTime(TimeUtils.clearTime(dataVencimento.getTime()));

			somaDias += TimeUtils.getDifference(now, dataVencimento);
		}
		return (int) Math.ceil(somaDias / titulosList.size());
	}

	/**
	 * CODTIPTIT is overwritten only when a type is given. Bank and account are always written,
	 * even when null.
	 */
	private void setDadosDuplicata(DynamicVO financeiroVO, Timestamp dataVencimento, BigDecimal numeroDuplicata) {
		if (preferenciasDuplicata.codigoTipoTitulo != null) {
			financeiroVO.setProperty("CODTIPTIT", this.preferenciasDuplicata.codigoTipoTitulo);
		}
		financeiroVO.setProperty("NUMDUPL", numeroDuplicata);
		financeiroVO.setProperty("CODBCO", this.preferenciasDuplicata.codigoBanco);
		financeiroVO.setProperty("CODCTABCOINT", this.preferenciasDuplicata.codigoContaBancaria);
		financeiroVO.setProperty("DTVENC", dataVencimento);

		// Barcode and digitable line are copied only for simplified duplicatas. processarDuplicata
		// has already required every title to be an expense when either is set.
		if (preferenciasDuplicata.duplicataSimplificada) {
			financeiroVO.setProperty("CODIGOBARRA", this.preferenciasDuplicata.codigoBarras);
			financeiroVO.setProperty("LINHADIGITAVEL", this.preferenciasDuplicata.linhaDigitavel);
		}
	}

	/**
	 * Reloads each title's entity by NUFIN and replaces its value object with the modified one.
	 * The returned entities keep the list's due-date order.
	 */
	private Collection<PersistentLocalEntity> salvarDuplicata(List<DynamicVO> duplicata) throws Exception {
		Collection<PersistentLocalEntity> duplicataEntities = new ArrayList<PersistentLocalEntity>();
		for (DynamicVO financeiroVO : duplicata) {
			PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("Financeiro",
					financeiroVO.asBigDecimal("NUFIN"));
			financeiroEntity.setValueObject((EntityVO) financeiroVO);
			duplicataEntities.add(financeiroEntity);
		}
		return duplicataEntities;
	}

	private void renegociarDuplicata(Collection<PersistentLocalEntity> duplicata)
			throws Exception, PersistenceException {
		// The renegotiation runs under the user code from the preferences and uses data derived
		// from all entities of the duplicata.
		RenegociacaoHelper helper = new RenegociacaoHelper();
		helper.setCodigoUsuario(preferenciasDuplicata.codigoUsuario);
		DadosRenegociacao dadosRenegociacao = buildDadosRenegociacao(duplicata);
		helper.setDadosRenegociacao(dadosRenegociacao);
		helper.renegociar(duplicata);
	}

	private DadosRenegociacao buildDadosRenegociacao(Collection<PersistentLocalEntity> duplicata) throws Exception {
		DadosRenegociacao dadosRenegociacao = null;
		dadosRenegociacao = new DadosRenegociacao();
		dadosRenegociacao.setNureneg(BigDecimal.ZERO);
		dadosRenegociacao.setDescontoMultasJuros(2);
		dadosRenegociacao.setManterNossoNumero(false);
		dadosRenegociacao.setRenegContatoDif(false);
		dadosRenegociacao.setAtualizaMetas(false);
		dadosRenegociacao.setCopiarRateio(true);
		// The first entity is the title with the earliest original due date, because the list was
		// sorted before saving. It serves as the template for the installment.
		DynamicVO financeiroOriginalVO = (DynamicVO) duplicata.iterator().next().getValueObject();
		DynamicVO renegociacaoVO = buildRenegociacaoFromOriginal(financeiroOriginalVO);
		DadosRenegociacao.ValorRenegociacao valor = totalizaValorRenegociacao(duplicata);
		// The installment's values are the sum over all original titles, written into the copied
		// template.
		valor.setValoresToVO(renegociacaoVO);
		dadosRenegociacao.addTitParcelado(renegociacaoVO);
		addTitulosOriginaisToDadosRenegociacao(duplicata, dadosRenegociacao);

		return dadosRenegociacao;
	}

	private DynamicVO buildRenegociacaoFromOriginal(DynamicVO financeiroOriginalVO) throws Exception {
		DynamicVO renegociacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
		ValueObjectManager.getSingleton().copyValueObject(financeiroOriginalVO, renegociacaoVO);
		// NUFIN and the primary key are cleared so the copy is treated as a new title rather than
		// the original.
		renegociacaoVO.setProperty("NUFIN", null);
		renegociacaoVO.setPrimaryKey(null);

		// Verifica se existe matriz na agregação de títulos, e caso exista substitui o
		// código do parceiro pela matriz.
		if (Arrays.asList(agrupamentoParams.camposQuebra).contains("CODPARCMATRIZ")) {
			renegociacaoVO.setProperty("CODPARC", financeiroOriginalVO.asBigDecimalOrZero("CODPARCMATRIZ"));
		} else if (Arrays.asList(agrupamentoParams.camposQuebra).contains("Parceiro.CODPARCMATRIZ")) {
			renegociacaoVO.setProperty("CODPARC", financeiroOriginalVO.asBigDecimalOrZero("Parceiro.CODPARCMATRIZ"));
		}

		renegociacaoVO.setProperty("NUNOTA", null);
		renegociacaoVO.setProperty("DHMOV", TimeUtils.getNow());
		// Unless preserved, the negotiation and entry dates move to today. DHMOV is always set to
		// the current moment.
		if (!preferenciasDuplicata.preservarDataNegociacao) {
			renegociacaoVO.setProperty("DTNEG", new Timestamp(TimeUtils.getToday()));
			renegociacaoVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.getToday()));
		}
		if (!preferenciasDuplicata.preservarDesdobramentoDuplicata) {
			renegociacaoVO.setProperty("DESDOBDUPL", null);
		}
		return renegociacaoVO;
	}

	/**
	 * Accumulates the values of every title through ValorRenegociacao.addValoresFromVO.
	 */
	private DadosRenegociacao.ValorRenegociacao totalizaValorRenegociacao(Collection<PersistentLocalEntity> duplicata)
			throws PersistenceException {
		DadosRenegociacao.ValorRenegociacao valor = new DadosRenegociacao.ValorRenegociacao();

		for (PersistentLocalEntity financeiroEntity : duplicata) {
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			valor.addValoresFromVO(financeiroVO);
		}

		return valor;
	}

	/**
	 * Each original is registered with its NUFIN and its interest and fine. Null VLRJURO and
	 * VLRMULTA count as zero.
	 */
	private void addTitulosOriginaisToDadosRenegociacao(Collection<PersistentLocalEntity> duplicata,
			DadosRenegociacao dadosRenegociacao) throws PersistenceException {
		for (PersistentLocalEntity financeiroEntity : duplicata) {
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			BigDecimal nufin = financeiroVO.asBigDecimal("NUFIN");
			BigDecimal vlrJuro = financeiroVO.asBigDecimalOrZero("VLRJURO");
			BigDecimal vlrMulta = financeiroVO.asBigDecimalOrZero("VLRMULTA");

			dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nufin, vlrJuro, vlrMulta));
		}
	}

	/**
	 * With nosso número, one title per formed duplicata key is loaded and printed as a boleto.
	 * Otherwise each duplicata is printed from its NUFIN list.
	 */
	private void solicitarImpressoes() throws Exception {
		ImpressaoFinanceiroHelper impressaoHelper = new ImpressaoFinanceiroHelper();
		if (this.preferenciasDuplicata.calcularNossoNumero) {
			for (ChaveDuplicata chaveDuplicata : duplicatasFormadas.keySet()) {
				DynamicVO financeiroVO = loadFinanceiro(chaveDuplicata);
				imprimirBoleto(financeiroVO, impressaoHelper);
			}
		} else {
			imprimirDuplicatasFormadas(impressaoHelper, false);
		}
	}

	private void imprimirDuplicatasFormadas(ImpressaoFinanceiroHelper impressaoHelper, boolean isReimpressao)
			throws Exception {
		for (Collection<BigDecimal> duplicata : duplicatasFormadas.values()) {
			// Empty-report validation is on for first prints and off for reprints. Reprints
			// instead check the totals after the loop.
			impressaoHelper.setValidarRelatorioVazioJRXML(!isReimpressao);
			impressaoHelper.imprimirDuplicata(duplicata);
		}

		if (isReimpressao) {
			// Verificando se ocorreu problema durante a impressão de uma ou mais duplicatas
			if (impressaoHelper.getQtdImpressaoGerada() == 0 && impressaoHelper.getImpressoesInvalidas().isEmpty()) {
				throw new Exception("Impressão de duplicatas cancelada.\n"
						+ "Nenhuma página a apresentar. Verifique o filtro e tente novamente.");
			} else if (!impressaoHelper.getImpressoesInvalidas().isEmpty()) {
				infoDuplicatasInvalidas.append("Problema ao reimprimir alguma(s) duplicata(s):").append("\n\n");

				for (Map.Entry<BigDecimal, String> duplicadaInvalida : impressaoHelper.getImpressoesInvalidas()
						.entrySet()) {
					infoDuplicatasInvalidas.append(duplicadaInvalida.getValue()).append("\n");
				}
			}
		}

		// Copies the print requests gathered by the helper so getImpressoesSolicitadas can expose
		// them.
		this.impressoesSolicitadas.addAll(impressaoHelper.getImpressoesSolicitadas());
	}

	/**
	 * Prefers the title created by renegotiation (NURENEG set) for the company and duplicata
	 * number. If there is none, any non-zero RECDESP title with that number is used. At least one
	 * match is required, because the first element is taken without a check.
	 */
	private DynamicVO loadFinanceiro(ChaveDuplicata chaveDuplicata) throws Exception {
		// Busca primeiro o título gerado pela renegociação da duplicata.
		StringBuffer sqlReneg = new StringBuffer(
				"this.CODEMP = ? AND this.NUMDUPL = ? AND this.NURENEG IS NOT NULL AND RECDESP <> 0");
		FinderWrapper finder = new FinderWrapper("Financeiro", sqlReneg.toString());
		finder.setFinderArguments(new Object[] { chaveDuplicata.codigoEmpresa, chaveDuplicata.numeroDuplicata });
		Collection<DynamicVO> financeiros = dwfFacade.findByDynamicFinderAsVO(finder);

		// Caso não encontre o boleto imprime o primeiro que achar
		if (financeiros == null || financeiros.isEmpty()) {
			StringBuffer sqlDuplicata = new StringBuffer("this.CODEMP = ? AND this.NUMDUPL = ? AND RECDESP <> 0");
			finder = new FinderWrapper("Financeiro", sqlDuplicata.toString());
			finder.setFinderArguments(new Object[] { chaveDuplicata.codigoEmpresa, chaveDuplicata.numeroDuplicata });
			financeiros = dwfFacade.findByDynamicFinderAsVO(finder);
		}

		return financeiros.iterator().next();
	}

	private void imprimirBoleto(DynamicVO finVO, ImpressaoFinanceiroHelper impressaoHelper) throws Exception {
		// Only revenue titles produce a boleto.
		if (finVO.asInt("RECDESP") == RECEITA) {
			impressaoHelper.imprimirBoleto(finVO);
			this.impressoesSolicitadas.addAll(impressaoHelper.getImpressoesSolicitadas());
		} else {
			// Expense titles are not printed. The caller can read this flag through
			// getTemDespesaImpBoleto.
			temDespesaImpBoleto = true;
		}
	}

	/**
	 * Solicita as reimpressões de boletos ou duplicatas
	 * 
	 * @param reimprimirBoleto Indica se está reimprimindo boletos, caso {@code true}
	 *                         é reimpresso boleto, {@code false} reimpresso
	 *                         duplicatas
	 * @throws Exception
	 */
	public void solicitarReimpressoes(boolean reimprimirBoleto) throws Exception {
		// Reloads titulos from agrupamentoParams, ignoring the groups built at creation. Boleto
		// mode prints each title on its own, and duplicata mode regroups the titles by their
		// stored NUMDUPL.
		loadFinanceiros();
		ImpressaoFinanceiroHelper impressaoHelper = new ImpressaoFinanceiroHelper();
		if (reimprimirBoleto) {
			for (DynamicVO tituloVO : titulos) {
				imprimirBoleto(tituloVO, impressaoHelper);
			}
		} else {
			formarDuplicatasParaReimpressao();
			imprimirDuplicatasFormadas(impressaoHelper, true);
		}
	}

	private void formarDuplicatasParaReimpressao() throws Exception {

		for (DynamicVO tituloVO : titulos) {
			Collection<BigDecimal> listaNufins = new ArrayList<BigDecimal>();
			// Company is fixed at zero, so titles from different companies with the same NUMDUPL
			// fall into one reprint group. A null NUMDUPL makes the key constructor throw.
			ChaveDuplicata chave = new ChaveDuplicata(BigDecimal.ZERO, tituloVO.asBigDecimal("NUMDUPL"));

			// Caso exista junta a nova duplicata encontrada com a que estava sendo buscada
			if (duplicatasFormadas.containsKey(chave)) {
				listaNufins = duplicatasFormadas.get(chave);
			}

			BigDecimal numeroRenegociacao = tituloVO.asBigDecimalOrZero("NURENEG");

			// Tratando a duplicata pai
			if (numeroRenegociacao.intValue() != 0) {
				FinderWrapper finder = new FinderWrapper("Financeiro",
						"this.NURENEG IN (? , ?) AND this.RECDESP = 0");
				// Both signs are searched. Example: NURENEG 45 matches originals stored with 45 or
				// -45.
				finder.setFinderArguments(new Object[] { numeroRenegociacao, numeroRenegociacao.negate() });
				Collection<DynamicVO> origensRenegociacao = dwfFacade.findByDynamicFinderAsVO(finder);

				for (DynamicVO origemVO : origensRenegociacao) {
					listaNufins.add(origemVO.asBigDecimal("NUFIN"));
				}

				duplicatasFormadas.put(chave, listaNufins);
			} else {
				// Se não for uma renegociação pega os dados da propria duplicata e adiciona a lista de
				// nufins
				listaNufins = duplicatasFormadas.get(chave);

				if (listaNufins == null) {
					listaNufins = new ArrayList<BigDecimal>();
					duplicatasFormadas.put(chave, listaNufins);
				}

				listaNufins.add(tituloVO.asBigDecimal("NUFIN"));
			}
		}

	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		// Returns a read-only view, so callers cannot add or remove print requests.
		return impressoesSolicitadas != null ? Collections.unmodifiableCollection(impressoesSolicitadas) : null;
	}

	/**
	 * Performs one primary-key lookup per stored NUFIN and reports NUFIN, NUMDUPL and NURENEG,
	 * using zero for null values.
	 */
	public Collection<ResultDuplicata> getResultDuplicata() throws Exception {

		if (duplicatasFormadas == null) {
			return null;
		}

		Collection<ResultDuplicata> resultDuplicatas = new ArrayList<ResultDuplicata>();

		for (Collection<BigDecimal> duplicataFormada : duplicatasFormadas.values()) {
			for (BigDecimal nufin : duplicataFormada) {
				DynamicVO finVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { nufin });
				ResultDuplicata duplicata = new ResultDuplicata();
				duplicata.nufin = finVO.asBigDecimalOrZero("NUFIN");
				duplicata.numdupl = finVO.asBigDecimalOrZero("NUMDUPL");
				duplicata.nureneg = finVO.asBigDecimalOrZero("NURENEG");
				resultDuplicatas.add(duplicata);
			}
		}

		return resultDuplicatas;
	}

	public Boolean getTemDespesaImpBoleto() {
		return temDespesaImpBoleto;
	}

	public Boolean getRetAgruparSeHouverMaisDeUmTitulo() {
		return retAgruparSeHouverMaisDeUmTitulo;
	}
	
	public StringBuffer getInfoDuplicatasInvalidas() {
		return infoDuplicatasInvalidas;
	}
	
	public static class AgrupamentoParams {
		/**
		 * Only NUFIN values in this collection are loaded. loadFinanceiros casts it to List.
		 */
		public Collection<BigDecimal> financeiros;
		/**
		 * Property names read from each title to build the break key. Surrounding spaces are
		 * trimmed for the lookup.
		 */
		public String[] camposQuebra;
		public boolean agruparApenasSeHouverMaisDeUmTitulo;
	}

	public enum AjusteVencimento {
		PRIMEIRO, ULTIMO, MEDIA, FIXO
	}

	/**
	 * Immutable key. Its hash is computed once from the text "company:number", and equality
	 * compares both BigDecimals with equals.
	 */
	private static class ChaveDuplicata {
		private final BigDecimal codigoEmpresa;
		private final BigDecimal numeroDuplicata;
		private final int hashcode;

		public ChaveDuplicata(BigDecimal codigoEmpresa, BigDecimal numeroDuplicata) {
			if (codigoEmpresa == null || numeroDuplicata == null) {
				throw new IllegalArgumentException("Código de empresa e Número da Duplicata não podem ser nulos");
			}

			this.codigoEmpresa = codigoEmpresa;
			this.numeroDuplicata = numeroDuplicata;
			this.hashcode = new StringBuilder(codigoEmpresa.toString()).append(SEPARADOR_QUEBRA)
					.append(numeroDuplicata.toString()).toString().hashCode();
		}

		@Override
		public int hashCode() {
			return this.hashcode;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ChaveDuplicata)) {
				return false;
			}

			ChaveDuplicata ch = (ChaveDuplicata) obj;
			// BigDecimal.equals is sensitive to scale, so 1 and 1.00 are different keys. The hash
			// string differs in the same way, so the two stay consistent.
			if (codigoEmpresa.equals(ch.codigoEmpresa) && numeroDuplicata.equals(ch.numeroDuplicata)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static class PreferenciasDuplicata {
		public boolean imprimirDuplicata;
		public boolean gerarRenegociacao;
		public boolean calcularNossoNumero;
		public boolean preservarDataNegociacao;
		public boolean informarNumeroDuplicataDespesa;
		public boolean preservarDesdobramentoDuplicata;
		public BigDecimal codigoBanco;
		public BigDecimal codigoTipoTitulo;
		public BigDecimal codigoContaBancaria;
		/**
		 * Used as the duplicata number when the user informs it, and incremented by
		 * formarDuplicatas after each duplicata.
		 */
		public int numeroInicialDuplicata;
		public Timestamp dataVencimento;
		public AjusteVencimento ajusteVencimentos;
		/**
		 * Maximum titles per boleto when nosso número is calculated. It must be greater than zero.
		 */
		public int quantidadeTitulosBoleto;
		public BigDecimal codigoUsuario;
		public boolean duplicataSimplificada;
		public String codigoBarras;
		public String linhaDigitavel;
	}

	public static class TotalizacaoDuplicatas {
		public int quantidadeReceitas;
		public int quantidadeDespesas;
		public int quantidadeDuplicatas;
		/**
		 * The totals start at zero so the add calls in the totalization methods never see null.
		 */
		public BigDecimal valorReceitas = BigDecimal.ZERO;
		public BigDecimal valorDespesas = BigDecimal.ZERO;
		public BigDecimal valorDuplicatas = BigDecimal.ZERO;
	}
	
	/**
	 * Non-static inner class, so each result belongs to the helper that created it. The fields are
	 * filled directly by getResultDuplicata.
	 */
	public class ResultDuplicata {
		BigDecimal nufin = null;
		BigDecimal numdupl = null;
		BigDecimal nureneg = null;
		
		public BigDecimal getNufin() {
			return nufin;
		}
		public void setNufin(BigDecimal nufin) {
			this.nufin = nufin;
		}
		public BigDecimal getNumdupl() {
			return numdupl;
		}
		public void setNumdupl(BigDecimal numdupl) {
			this.numdupl = numdupl;
		}
		public BigDecimal getNureneg() {
			return nureneg;
		}
		public void setNureneg(BigDecimal nureneg) {
			this.nureneg = nureneg;
		}
	}
}
