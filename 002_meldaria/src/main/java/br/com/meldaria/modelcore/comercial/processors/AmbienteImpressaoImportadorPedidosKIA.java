/*
 * Builds the variable environment for a print template that summarises an order-import run for one
 * partner. The static build method is the only way to get an instance. It stores the partner,
 * date, file, counts and message as lowercase named variables, then registers the static functions
 * of StringUtils and PrintModelFunctions so templates can call them. Callers read the result
 * through getEnvironment and the listener collection.
 */
package br.com.meldaria.modelcore.comercial.processors;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class AmbienteImpressaoImportadorPedidosKIA {

	private EnvironmentProcessor environment;
	private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners;
	
	/**
	 * Private so that every instance comes from build, which fills the environment before handing
	 * it out.
	 */
	private AmbienteImpressaoImportadorPedidosKIA(){
		this.environment = new EnvironmentProcessor();
		this.macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();
	}

	public static AmbienteImpressaoImportadorPedidosKIA build(BigDecimal codParc,
			String nomeParc,
			String dtProcessamento,
			String nomeArquivo,
			int qtdPedidos,
			int qtdIncluida,
			int qtdNaoIncluida,
			String msg
		) throws Exception {
		
		AmbienteImpressaoImportadorPedidosKIA ambImpRelatorioHelper = new AmbienteImpressaoImportadorPedidosKIA();

		ambImpRelatorioHelper.inicializarVariaveis(codParc, nomeParc, dtProcessamento, nomeArquivo, qtdPedidos, qtdIncluida, qtdNaoIncluida, msg);

		ambImpRelatorioHelper.registrarFuncoes();

		return ambImpRelatorioHelper;
	}
	
	public EnvironmentProcessor getEnvironment() {
		return this.environment;
	}
	
	/**
	 * The list starts empty and nothing in this class adds to it; callers get the list held by the
	 * instance.
	 */
	public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventLisneters() {
		return this.macroEventListeners;
	}
	
	private void inicializarVariaveis(BigDecimal codParc,
			String nomeParc,
			String dtProcessamento,
			String nomeArquivo,
			int qtdPedidos,
			int qtdIncluida,
			int qtdNaoIncluida,
			String msg
		) throws Exception {

		this.environment.putVariable("codparc", codParc);
		this.environment.putVariable("nomeparc", nomeParc);
		this.environment.putVariable("dataprocessamento", dtProcessamento);
		this.environment.putVariable("nomearquivo", nomeArquivo);
		// The counts are stored as int values, not formatted text. For example, 10 orders with 8
		// included and 2 not give qtdtotalpedido 10, qtdpedidossucesso 8 and qtdpedidoserro 2.
		this.environment.putVariable("qtdtotalpedido", qtdPedidos);
		this.environment.putVariable("qtdpedidossucesso", qtdIncluida);
		this.environment.putVariable("qtdpedidoserro", qtdNaoIncluida);
		this.environment.putVariable("resumopedidos", msg);
				
	}

	private void registrarFuncoes() throws Exception {
		this.environment.addStaticFunctions(StringUtils.class);
		this.environment.addStaticFunctions(PrintModelFunctions.class);
	}

}
