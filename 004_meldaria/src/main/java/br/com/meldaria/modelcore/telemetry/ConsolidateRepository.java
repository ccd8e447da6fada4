package br.com.meldaria.modelcore.telemetry;

/**
 * Prover uma consolidação dos comandos executados.
 * 
 */
public interface ConsolidateRepository {

	/**
	 * Consolida os dados para um determinado comando na tabela.
	 * <p>
	 * O comando pode ainda não existir ou apenas ter os dados atualizados.
	 * 
	 * @param command
	 * @throws Exception
	 */
	public void consolidate(CommandToConsolid command) throws Exception;

}
