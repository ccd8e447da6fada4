package br.com.meldaria.modelcore.comercial.processors;

import com.meldaria.util.SWTextReportUtils;
import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Environment for printing a TEF receipt. It holds three variables copied unchanged from the input
 * map; a missing key yields a null variable.
 */
public class AmbienteImpressaoComprovanteTEF {

	private EnvironmentProcessor environment = new EnvironmentProcessor();
	private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners = new ArrayList();

	/**
	 * Construtor privado
	 */
	private AmbienteImpressaoComprovanteTEF() {
	}

	/**
	 * Constroi o ambiente de processamento de todo o relatorio.
	 * 
	 * @param dados
	 *            - Dados extraidos das entidades referentes ao comprovante que sera gerado.
	 * @return - Ambiente completo do comprovante
	 */
	public static AmbienteImpressaoComprovanteTEF build(Map<String, Object> dados) throws Exception {
		AmbienteImpressaoComprovanteTEF impTEF = new AmbienteImpressaoComprovanteTEF();

		impTEF.inicializarVariaveis(dados);
		impTEF.registrarFuncoes();

		return impTEF;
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
	 * @param dados
	 *            - Dados extraidos das entidades referentes ao comprovante que sera gerado.
	 */
	private void inicializarVariaveis(Map<String, Object> dados) throws Exception {
		// Populando variaveis
		environment.putVariable("cupomEstabelecimento", dados.get("cupomEstabelecimento"));
		environment.putVariable("cupomCliente", dados.get("cupomCliente"));
		environment.putVariable("cupomReduzido", dados.get("cupomReduzido"));
	}

	/**
	 * Registra as funcoes que sera utilizadas durante o processamento do relatorio.
	 */
	private void registrarFuncoes() throws Exception {
		environment.addStaticFunctions(StringUtils.class);
		environment.addStaticFunctions(PrintModelFunctions.class);
		// Unlike the other helpers, this one also exposes instance functions from a fresh
		// SWTextReportUtils object.
		environment.addInstanceFunctions(new SWTextReportUtils());
	}
}
