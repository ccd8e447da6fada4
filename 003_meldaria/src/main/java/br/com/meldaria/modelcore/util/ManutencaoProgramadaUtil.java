package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class ManutencaoProgramadaUtil
{

	/**
	 * State is shared by the whole JVM; there is one active maintenance at most.
	 */
	private static ManutencaoProgramadaInfo manutencaoProgramada;

	// bloqueia o login a partir de 5 minutos antes da Dt/Hr. da parada
	private static final long LIMITE_LOGIN = 300000; 

	/**
	 * Retorna a Manutenção Programada ativa, ou null se não houver.
	 * @return ManutencaoProgramadaInfo
	 */
	public static ManutencaoProgramadaInfo getManutencaoAtiva()
	{
		return manutencaoProgramada;
	}
	
	/**
	 * Define uma Manutenção Programada como ativa
	 * @param manutencaoInfo Dados da Manutenção Programada
	 */
	public static void setManutencaoProgramadaAtiva(ManutencaoProgramadaInfo manutencaoInfo)
	{
		manutencaoProgramada = manutencaoInfo;
	}
	
	/**
	 * Desativa uma Manutenção Programada
	 */
	public static void desativarManutencaoProgramada()
	{
		manutencaoProgramada = null;
	}
	
	/**
	 * Verifica se existe uma Manutenção Programada ativa
	 * @return boolean
	 */
	public static boolean hasManutencaoProgramadaAtiva()
	{
		if(manutencaoProgramada != null)
			return true;
		return false;
	}
	
	/**
	 * Verifica se o login deve ser impedido por causa da Manutenção Programada.
	 * @param codUsu Código do usuário que está solicitando o login; para o usuário de código 0 o login nunca é impedido.
	 * @return boolean
	 */
	public static boolean impedirLogin(BigDecimal codUsu)
	{
		// o usuário de código 0 não é afetado pela Manutenção Programada.
		if(codUsu.intValue() == 0)
			return false;
		
		// Login is blocked once now + 5 min passes dhParada, and stays blocked afterwards. With a
		// stop at 10:00:00, logins after 09:55:00 are refused. codUsu must be non-null.
		if(hasManutencaoProgramadaAtiva())
			return manutencaoProgramada.dhParada.before(new Timestamp(System.currentTimeMillis() + LIMITE_LOGIN));
		
		return false;
	}
	
	
	//Dados da Manutenção Programada
	public static class ManutencaoProgramadaInfo implements Serializable
	{
		public Timestamp dhParada;
		public BigDecimal tempoIndisponivel;
		public String mensagem;
		
		public ManutencaoProgramadaInfo(Timestamp dhParada, BigDecimal tempoIndisponivel, String mensagem)
		{
			this.dhParada = dhParada;
			this.tempoIndisponivel = tempoIndisponivel;
			this.mensagem = mensagem;
		}
	}




}
