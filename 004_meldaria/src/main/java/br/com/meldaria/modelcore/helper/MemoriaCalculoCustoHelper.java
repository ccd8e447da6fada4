/*
 * Builds a JSON "memória de cálculo de custos" for one item of a note, and also renders pricing
 * formulas as JSON. The request must carry nuNota and sequencia. The note header must be
 * confirmed, and its operation type must not be marked PRECIFICA "N". Header fields and a snapshot
 * of system parameters go into the JSON first. The same JsonObject is then passed to
 * AvaliadorPrecoCusto, which adds the cost calculation to it in place. The default pricing formula
 * is a FormulaPrecificacao instance filled with fixed expressions, and parseJsonFromFormula maps
 * each formula field to a readable JSON key.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.AvaliadorPrecoCusto;
import br.com.meldaria.modelcore.comercial.MemoriaCalculoCustoParams;
import br.com.meldaria.modelcore.comercial.exceptions.MemoriaCalculoCustoException;
import br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoriaCalculoCustoHelper {
	
	/**
	 * Prefix for the wrapped error; the message of the caught exception is appended to it.
	 */
	private static final String MSG_ERRO = "Erro ao gerar json\n\n";
	
	private static final String MSG_ERRO_TOP = "Memória de cálculo de custos deve ser usada apenas com Tipos de Operação "
			+ "configurados para atualizar custos.";

	private static final String MSG_ERRO_NOTA_NAO_CONFIRMADA = "A memória de cálculo de custos só pode ser gerada para notas confirmadas!"
			+ " Confirme a nota antes de prosseguir com a operação.";
	
	/**
	 * The class has only static members, so it is never instantiated.
	 */
	private MemoriaCalculoCustoHelper() {
		// do nothing
	}

	/**
	 * Both checks run before any JSON is built, and the confirmation check comes first. An
	 * unconfirmed note that also has PRECIFICA "N" therefore reports CORE_E07448, not CORE_E07449.
	 * The params object is built before the operation-type check, but it is used only once both
	 * checks pass.
	 */
	public static void gerarJsonMemoriaCalculoCusto(ServiceContext ctx) throws Exception {
		JsonObject dados = ctx.getJsonRequestBody();
		BigDecimal nunota = dados.get("nuNota").getAsBigDecimal();
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota });
		// A note counts as confirmed only when STATUSNOTA is exactly "L"; any other status is
		// rejected.
		boolean isNotaConfirmada = cabVO.asString("STATUSNOTA").equals("L");

		if (!isNotaConfirmada) {
			throw (MemoriaCalculoCustoException) SKError.registry(TSLevel.ERROR, "CORE_E07448", new MemoriaCalculoCustoException(MSG_ERRO_NOTA_NAO_CONFIRMADA));
		}
		
		DynamicVO tipoOperacao = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");

		MemoriaCalculoCustoParams params = new MemoriaCalculoCustoParams(dados, cabVO, tipoOperacao, empresaVO);
		// Only the exact value "N" blocks the request; any other PRECIFICA value goes on to the
		// calculation.
		boolean naoPrecifica = tipoOperacao.asString("PRECIFICA").equals("N");
		
		if (naoPrecifica) {
			throw (MemoriaCalculoCustoException) SKError.registry(TSLevel.ERROR, "CORE_E07449", new MemoriaCalculoCustoException(MSG_ERRO_TOP));
		}

		ctx.setJsonResponse(generateJson(params));
	}

	/**
	 * Fills the fixed header fields first, then hands the same object to generateSubJson. For
	 * example, operation code 1100 with description "Compra" gives tipoOperacao "1100 - Compra".
	 * The timestamp is the server's local time in dd/MM/yyyy HH:mm:ss format.
	 */
	public static JsonObject generateJson(MemoriaCalculoCustoParams params) throws MemoriaCalculoCustoException {
		BigDecimal codTipoOperacao = params.getTipoOperacao().asBigDecimal("CODTIPOPER");
		String descricaoTipoOperacao = params.getTipoOperacao().asString("DESCROPER");
		LocalDateTime agora = LocalDateTime.now();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
		String dataHoraGeracao = agora.format(formatter);

		JsonObject jsonMemoriaCalculoCusto = new JsonObject();

		jsonMemoriaCalculoCusto.addProperty("dataHoraGeracao", dataHoraGeracao);
		jsonMemoriaCalculoCusto.addProperty("tipoOperacao", codTipoOperacao + " - " + descricaoTipoOperacao);
		jsonMemoriaCalculoCusto.addProperty("numeroUnico", params.getDados().get("nuNota").getAsBigDecimal());
		jsonMemoriaCalculoCusto.addProperty("sequenciaItemNota", params.getDados().get("sequencia").getAsBigDecimal());
		// The parameter snapshot is taken at generation time, so it can differ from the settings
		// that were in force when the cost was actually computed.
		jsonMemoriaCalculoCusto.add("parametrosDeCalculoDeCustos", jsonParametrosImpactamCalculoCusto());

		generateSubJson(params, jsonMemoriaCalculoCusto);

		return jsonMemoriaCalculoCusto;
	}

	/**
	 * Builds the evaluator input from the stored item, whose key is nuNota plus sequencia, and
	 * from three parameters. The calculator writes into jsonMemoriaCalculoCusto through
	 * setJsonMemoriaCalculoCusto, so the caller can ignore the returned reference. Any exception
	 * is wrapped into a MemoriaCalculoCustoException registered as CORE_E07450.
	 */
	private static JsonObject generateSubJson(MemoriaCalculoCustoParams params, JsonObject jsonMemoriaCalculoCusto)
			throws MemoriaCalculoCustoException {
		try {
			JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			final int fCustoDecimal = MGECoreParameter.getParameterAsInt("com.decimais.custo");
			final boolean fUsaControleCusto = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");
			final boolean fUsaLocalCusto = MGECoreParameter.getParameterAsBoolean("controla.custo.local");

			BigDecimal nuNota = params.getDados().get("nuNota").getAsBigDecimal();
			BigDecimal sequencia = params.getDados().get("sequencia").getAsBigDecimal();
			BigDecimal codEmp = params.getEmpresaVO().asBigDecimal("CODEMP");

			DynamicVO itemNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequencia });

			AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto infoAvalPrecoCus = new AvaliadorPrecoCusto.InfoAvaliadorPrecoCusto(fCustoDecimal);
			infoAvalPrecoCus.setCodEmp(codEmp);
			// When per-location costing is off, location zero is used; when it is on, a missing
			// CODLOCALORIG also becomes zero.
			infoAvalPrecoCus.setCodLocal(fUsaLocalCusto ? itemNotaVO.asBigDecimalOrZero("CODLOCALORIG") : BigDecimal.ZERO);
			infoAvalPrecoCus.setItemNotaVO(itemNotaVO);
			infoAvalPrecoCus.setDtCusto(null);
			infoAvalPrecoCus.setDtCustoAnt(null);
			// When per-control costing is off, the control is a single space rather than the
			// item's CONTROLE value.
			infoAvalPrecoCus.setControle(fUsaControleCusto ? itemNotaVO.asString("CONTROLE") : " ");
			infoAvalPrecoCus.setRecalcularCustos(false);
			infoAvalPrecoCus.setAtualEstTerc(itemNotaVO.asString("ATUALESTTERC"));
			infoAvalPrecoCus.setAtualEst(itemNotaVO.asBigDecimal("ATUALESTOQUE"));
			infoAvalPrecoCus.setJsonMemoriaCalculoCusto(jsonMemoriaCalculoCusto);

			// A new cache is created on each call, so no evaluator state is carried over between
			// requests.
			Map<String, Object> cacheAvaliador = new HashMap<>();

			AvaliadorPrecoCusto avalPrecoCusto = new AvaliadorPrecoCusto(cacheAvaliador);

			// The evaluator's indices are set up from the note header first, and the item cost is
			// calculated after that.
			avalPrecoCusto.inicializaIndices(params.getCabVO(), jdbc);
			avalPrecoCusto.calcularCustoItem(infoAvalPrecoCus, jdbc, true);

			return jsonMemoriaCalculoCusto;
		} catch (Exception e) {
			e.printStackTrace();
			throw (MemoriaCalculoCustoException) SKError.registry(TSLevel.ERROR, "CORE_E07450", new MemoriaCalculoCustoException(MSG_ERRO + e.getMessage()));
		}
	}

	/**
	 * Renders the built-in default formulas with an empty INFORMACAO text.
	 */
	public static JsonObject getJsonFormulaPadrao() throws Exception {
		DynamicVO formulaPrecificacaoDefault = getFormulaPrecificacaoDefault();
		return parseJsonFromFormula(formulaPrecificacaoDefault, "");
	}

	/**
	 * Null formula fields become empty strings, and every value is upper-cased. For example,
	 * FORCUSREP "&vlrunit" becomes "CustoReposicao": "&VLRUNIT". Keys come from a HashMap, so
	 * their order in the JSON is not fixed.
	 */
	public static JsonObject parseJsonFromFormula(DynamicVO formulaPrecificacaoVO, String msgApuracaoCusto) {
		Map<String, String> fieldsFormulas = buildFieldsFormula();
		JsonObject jsonFormulasCustos = new JsonObject();
		jsonFormulasCustos.addProperty("INFORMACAO", msgApuracaoCusto);
		fieldsFormulas.forEach((key, value) -> {
			jsonFormulasCustos.addProperty(key,
					StringUtils.getNullAsEmpty(formulaPrecificacaoVO.asString(value)).toUpperCase());
		});
		return jsonFormulasCustos;
	}

	/**
	 * Maps each JSON key to the FormulaPrecificacao field that holds its expression; there are
	 * five entries.
	 */
	private static Map<String, String> buildFieldsFormula() {
		Map<String, String> formulas = new HashMap<>();
		formulas.put("CustoReposicao", "FORCUSREP");
		formulas.put("CustoComICMS", "FORCUSCOMICMS");
		formulas.put("CustoSemICMS", "FORCUSSEMICMS");
		formulas.put("CustoVariavel", "FORCUSVARIAVEL");
		formulas.put("CustoGerencial", "FORMULA");
		return formulas;
	}

	/**
	 * The expressions are set only on the instance this method returns.
	 */
	public static DynamicVO getFormulaPrecificacaoDefault() throws Exception {
		DynamicVO formulaPrecificacaoDefault = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.getDefaultValueObjectInstance("FormulaPrecificacao");
		formulaPrecificacaoDefault.setProperty("FORCUSREP", "&VLRUNIT");
		formulaPrecificacaoDefault.setProperty("FORCUSCOMICMS", "&VLRPRO * &INDTOT");
		formulaPrecificacaoDefault.setProperty("FORCUSSEMICMS", "(&VLRPRO * &INDTOT) - (&VLRICM * &INDICMS)");
		formulaPrecificacaoDefault.setProperty("FORCUSVARIAVEL", "0");
		formulaPrecificacaoDefault.setProperty("FORMULA",
				"(&VLRPRO * &INDTOT) - (&VLRUNIT * &TAXAJURO * &PRAZOMEDIO / 3000)");
		return formulaPrecificacaoDefault;
	}

	/**
	 * Each list is rendered in its own style: option lists as "index = option text", integers as
	 * their raw value, and booleans as Ligado/Desligado. The groups are added in a fixed order. If
	 * any lookup fails, the stack trace is printed and the partial JSON is returned, keeping only
	 * the groups added before the failure.
	 */
	private static JsonObject jsonParametrosImpactamCalculoCusto() {

		JsonObject jsonParametros = new JsonObject();
		jsonParametros.addProperty("INFORMACAO",
				"As informações dessa seção foram obtidas no momento da geração da memória de cálculo e podem não corresponder à situação do sistema no momento da apuração do custo do produto.");
		List<String> parametrosLista = new ArrayList<>();
		parametrosLista.add("br.com.meldaria.mgecom.calculo.custo.assincrono");
		parametrosLista.add("mge.data.calculo.custo.nota.complemento");

		List<String> parametrosListaValue = new ArrayList<>();
		parametrosListaValue.add("com.tipo.atualizacao.tab.preco");
		parametrosListaValue.add("com.data.para.atualizar.custo");

		List<String> parametrosInteiros = new ArrayList<>();
		parametrosInteiros.add("com.decimais.custo");
		parametrosInteiros.add("taxa.juro.deflacao");
		parametrosInteiros.add("com.custo.fixo");

		List<String> parametrosBoolean = new ArrayList<>();
		parametrosBoolean.add("controla.custo.empresa");
		parametrosBoolean.add("controla.custo.local");
		parametrosBoolean.add("controla.custo.controle");
		parametrosBoolean.add("com.atual.custo.indep.data");
		parametrosBoolean.add("com.calc.custo.ca.confirmacao");
		parametrosBoolean.add("com.preco.por.local");
		parametrosBoolean.add("com.preco.por.controle");
		parametrosBoolean.add("com.altera.preco.igual");
		parametrosBoolean.add("com.calc.preco.menor.vigor");
		parametrosBoolean.add("com.usa.form.empresa");
		parametrosBoolean.add("com.usa.custo.anterior.calccusto");
		parametrosBoolean.add("com.seguro.incide.icms");

		List<String> parametrosBooleanFalseTrue = new ArrayList<>();
		parametrosBooleanFalseTrue.add("com.calc.custo.dtentsai");
		parametrosBooleanFalseTrue.add("com.atualiza.custo.reposicao");
		parametrosBooleanFalseTrue.add("mgecom.usa.produto.generico");

		try {
			addParametersOptions(jsonParametros, parametrosLista, false);
			addParametersOptions(jsonParametros, parametrosListaValue, true);
			addParametersInteger(jsonParametros, parametrosInteiros);
			// These parameters count as on only when their value is "S"; the next group counts as
			// on only when its value is "true".
			addParametersBooleans(parametrosBoolean, "S", jsonParametros);
			addParametersBooleans(parametrosBooleanFalseTrue, "true", jsonParametros);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonParametros;
	}

	/**
	 * The comparison is exact and case-sensitive, so a null or unexpected value shows "Desligado".
	 * For example, value "S" gives "<description> : S = Ligado".
	 */
	private static void addParametersBooleans(List<String> parametrosBoolean, String valueCompare, JsonObject jsonParametros) throws Exception {
		for (String item : parametrosBoolean) {

			ManutencaoPreferenciasSPBean.Parameter parameter = MGECoreParameter.getParameterInfo(item);
			String parametroTexto = valueCompare.equals(parameter.getValue()) ? "Ligado" : "Desligado";

			jsonParametros.addProperty(parameter.getKey(), parameter.getDescription() + " : " + parameter.getValue() + " = " + parametroTexto);
		}
	}

	private static void addParametersInteger(JsonObject jsonParametros, List<String> parametrosInteiros) throws Exception {
		for (String item : parametrosInteiros) {
			ManutencaoPreferenciasSPBean.Parameter parameter = MGECoreParameter.getParameterInfo(item);

			jsonParametros.addProperty(parameter.getKey(), parameter.getDescription() + " : " + parameter.getValue());
		}
	}

	/**
	 * The option text is taken from line `index` of the split text. That text is the value itself
	 * when useMetodeValue is true, and the list content otherwise. For example, a list
	 * "Não\r\nSim" with index 1 gives "Sim" once the "\r" is removed. An index past the last line
	 * throws, which stops the remaining groups.
	 */
	private static void addParametersOptions(JsonObject jsonParametros, List<String> parametrosLista, boolean useMetodeValue) throws Exception {
		for (String item : parametrosLista) {
			ManutencaoPreferenciasSPBean.Parameter parameter = MGECoreParameter.getParameterInfo(item);
			int index = getIndex(parameter);

			String descricaoIndex = useMetodeValue ? parameter.getValue().split("\n")[index]
					: parameter.getListContent().split("\n")[index];

			jsonParametros.addProperty(parameter.getKey(), parameter.getDescription() + " : " + index + " = "
					+ descricaoIndex.replace("\r", ""));
		}
	}

	/**
	 * If the value cannot be parsed as an int, the index is read instead through getParameterAsInt
	 * using the parameter's name.
	 */
	private static int getIndex(ManutencaoPreferenciasSPBean.Parameter parameter) throws Exception {
		try {
			return Integer.parseInt(parameter.getValue());

		} catch (Exception e) {
			return MGECoreParameter.getParameterAsInt(parameter.getName());
		}
	}

}
