/*
 * Builds the variable environment for a print template that describes one scheduled report run
 * sent to one recipient. build creates the instance and copies fields of the schedule record into
 * named variables, along with the recipient, generation time, file name and format. It then
 * registers the static functions of StringUtils and PrintModelFunctions. The environment and an
 * initially empty listener list are exposed to the caller.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

public class AmbienteImpressaoRelatorioHelper {

	private EnvironmentProcessor environment;
	private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners;
	
	/**
	 * Private so that instances come only from build, which always fills the variables before
	 * returning.
	 */
	private AmbienteImpressaoRelatorioHelper(){
		this.environment = new EnvironmentProcessor();
		this.macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();
	}

	public static AmbienteImpressaoRelatorioHelper build(DynamicVO agendamentoRelatorioVO,
			String nomeCon,
			Timestamp dtGeracao,
			String nomeArquivo,
			String formato
		) throws Exception {
		
		AmbienteImpressaoRelatorioHelper ambImpRelatorioHelper = new AmbienteImpressaoRelatorioHelper();

		ambImpRelatorioHelper.inicializarVariaveis(agendamentoRelatorioVO, nomeCon, dtGeracao, nomeArquivo, formato);

		ambImpRelatorioHelper.registrarFuncoes();

		return ambImpRelatorioHelper;
	}
	
	public EnvironmentProcessor getEnvironment() {
		return this.environment;
	}
	
	public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventLisneters() {
		return this.macroEventListeners;
	}
	
	private void inicializarVariaveis(DynamicVO agendamentoRelatorioVO,
			String nomeCon,
			Timestamp dtGeracao,
			String nomeArquivo,
			String formato
		) throws Exception {
		
		// The generation time is stored as text in day/month/year form followed by a 24-hour time
		// with seconds, so a run generated at 2:05:09 in the afternoon ends in "14:05:09".
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
		this.environment.putVariable("nurfe",		agendamentoRelatorioVO.asBigDecimal("NURFE"));
		this.environment.putVariable("seqage",		agendamentoRelatorioVO.asBigDecimal("SEQUENCIA"));
		this.environment.putVariable("dhrel",		dtFormat.format(dtGeracao));
		// descrel reads DESCRICAO of the linked Relatorio record through the schedule VO, while
		// descage reads the schedule's own DESCRICAO.
		this.environment.putVariable("descrel",		agendamentoRelatorioVO.asDymamicVO("Relatorio").asString("DESCRICAO"));
		this.environment.putVariable("descage",		agendamentoRelatorioVO.asString("DESCRICAO"));
		this.environment.putVariable("nomedest",	nomeCon);
		this.environment.putVariable("nomearquivo",	nomeArquivo);
		this.environment.putVariable("formato",		formato);
				
	}

	private void registrarFuncoes() throws Exception {
		this.environment.addStaticFunctions(StringUtils.class);
		this.environment.addStaticFunctions(PrintModelFunctions.class);
	}

}
