package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the template environment for a list of boletos. Instances come only from build, which
 * fills the variables and then registers the template functions.
 */
public class AmbienteImpressaoBoletoHelper {

	public static final String MACRO_BOLETOS = "BOLETOS";

	private EnvironmentProcessor environment = new EnvironmentProcessor();
	private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners = new ArrayList();

	/**
	 * Construtor privado
	 */
	private AmbienteImpressaoBoletoHelper() {
	}

	/**
	 * Constroi o ambiente de processamento de todo o relatorio.
	 * 
	 * @param dadosBoletos
	 *            - Dados extraidos das entidades referentes ao boleto que sera gerado. Cada elemento da collection corresponde ao
	 *            Financeiro do boleto sendo que os dados sao: - CODPARC - Codigo do parceiro - NOMEPARC - Nome fantasia do parceiro -
	 *            RAZAOSOCIAL - Razao social do parceiro - VLRLIQUIDO - Valor liquido do financeiro - DTVENC - data de vencimento -
	 *            DTNEG - data de emissao - NUMNOTA - Numero de nota do financeiro - NUNOTA - Chave da nota fiscal
	 * @return - Ambiente completo do boleto
	 */
	public static AmbienteImpressaoBoletoHelper build(Collection<Map<String, Object>> dadosBoletos) throws Exception {
		AmbienteImpressaoBoletoHelper ambImpBoletoHelper = new AmbienteImpressaoBoletoHelper();

		ambImpBoletoHelper.inicializarVariaveis(dadosBoletos);
		ambImpBoletoHelper.registrarFuncoes();

		return ambImpBoletoHelper;
	}

	/**
	 * Retorna o ambiente montado.
	 * 
	 * @return - Ambiente montado.
	 */
	public EnvironmentProcessor getEnvironment() {
		return environment;
	}

	public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventLisneters() {
		return macroEventListeners;
	}

	/**
	 * Inicializa as variaveis do ambiente.
	 * 
	 * @param dadosBoletos
	 *            - Dados extraidos das entidades referentes ao boleto que sera gerado. Cada elemento da collection corresponde ao
	 *            Financeiro do boleto sendo que os dados sao: - CODPARC - Codigo do parceiro - NOMEPARC - Nome fantasia do parceiro -
	 *            RAZAOSOCIAL - Razao social do parceiro - VLRLIQUIDO - Valor liquido do financeiro - DTVENC - data de vencimento -
	 *            DTNEG - data de emissao - NUMNOTA - Numero de nota do financeiro - NUNOTA - Chave da nota fiscal
	 */
	private void inicializarVariaveis(Collection<Map<String, Object>> dadosBoletos) throws Exception {
		// Macro da lista de boletos
		Collection<Map<String, Object>> boletos = new ArrayList<Map<String, Object>>();

		// Formatador padrao
		NumberFormat decimalFormat = new DecimalFormat("#,##0.00");

		// Valor total dos boletos
		BigDecimal vlrTotal = BigDecimal.ZERO;

		// Monta uma macro para cada um dos registro da colecao
		for (Map<String, Object> dados : dadosBoletos) {
			// Monta a macro para os dados extraidos desse boleto
			Map<String, Object> boleto = new HashMap<String, Object>();

			// Popula os dados da macro com dados do registro atual
			boleto.put("codParc", dados.get("CODPARC"));
			boleto.put("nomeParc", dados.get("NOMEPARC"));
			boleto.put("razaoSocial", dados.get("RAZAOSOCIAL"));
			// VLRLIQUIDO must be a non-null number, because NumberFormat.format rejects null. The
			// pattern groups thousands and keeps two decimals, so 1234.5 becomes "1,234.50" with
			// English separators; the actual separators follow the default locale.
			boleto.put("vlrLiq", decimalFormat.format(dados.get("VLRLIQUIDO")));
			boleto.put("dtVenc", TimeUtils.formataDDMMYYYY(dados.get("DTVENC")));
			boleto.put("dtNeg", TimeUtils.formataDDMMYYYY(dados.get("DTNEG")));
			boleto.put("nuFin", dados.get("NUFIN"));
			boleto.put("numNota", dados.get("NUMNOTA"));
			boleto.put("nuNota", dados.get("NUNOTA"));
			boleto.put("numNfse", dados.get("NUMNFSE"));

			// Observacao do Faturamento
			BigDecimal nuCab = (BigDecimal) dados.get("NUNOTA");
			// NUNOTA must be a BigDecimal or the cast fails. When it is null or zero there is no
			// header to read, so obs ends up as an empty string.
			String observacao = null;
			if (nuCab != null && nuCab.intValue() != 0) {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				// Any failure reading the header is ignored and leaves observacao null. The boleto
				// is still listed, with an empty obs.
				try {
					DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuCab);
					observacao = cabVO.asString("OBSERVACAO");
				} catch (Exception e) {
				}
			}
			boleto.put("obs", StringUtils.getNullAsEmpty(observacao));

			// Adiciona a macra dos boletos ja com todos os dados populados do registro atual
			boletos.add(boleto);

			// Totalizando
			vlrTotal = vlrTotal.add((BigDecimal) dados.get("VLRLIQUIDO"));
		}

		// Inicializa a primeira macro do relatorio
		environment.putVariable(MACRO_BOLETOS, boletos);

		// variaveis totalizadoras
		environment.putVariable("vlrTot", decimalFormat.format(vlrTotal));
		// numBoletos counts the input records. Empty input gives 0 here, an empty BOLETOS list and
		// "0.00" for vlrTot.
		environment.putVariable("numBoletos", boletos.size());
	}

	/**
	 * Registra as funcoes que sera utilizadas durante o processamento do relatorio.
	 */
	private void registrarFuncoes() throws Exception {
		// These static functions become callable from the report template.
		environment.addStaticFunctions(StringUtils.class);
		environment.addStaticFunctions(PrintModelFunctions.class);
	}
}
