/*
 * Holds the scheduled maintenance in one static field shared by all threads and decides whether a
 * login must be refused. A login is refused when maintenance is set and its stop time is earlier
 * than five minutes from now; user code 0 is never refused.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

public class ManutencaoProgramadaUtil
{
	private static ManutencaoProgramadaInfo manutencaoProgramada;
	
	/**
	 * 300000 ms.
	 */
	private static final long LIMITE_LOGIN = 1000 * 60 * 5; //5 minutos
	
	public static ManutencaoProgramadaInfo getManutencaoAtiva()
	{
		return ManutencaoProgramadaUtil.manutencaoProgramada;
	}
	
	public static void setManutencaoProgramadaAtiva(ManutencaoProgramadaInfo info)
	{
		ManutencaoProgramadaUtil.manutencaoProgramada = info;
	}
	
	public static void desativarManutencaoProgramada()
	{
		ManutencaoProgramadaUtil.manutencaoProgramada = null;
	}
	
	public static boolean hasManutencaoProgramadaAtiva()
	{
		return ManutencaoProgramadaUtil.manutencaoProgramada != null;
	}
	
	public static boolean impedirLogin(BigDecimal codUsu)
	{
		// codUsu must be non-null; code 0 skips the check.
		if (codUsu.intValue() == 0){
			return false;
		}
		
		if (hasManutencaoProgramadaAtiva())
		{
			// With a stop at 10:00, a login at 09:55 exactly passes, while from just after 09:55
			// onward, including after the stop time, logins are refused.
			return ManutencaoProgramadaUtil.manutencaoProgramada.dhParada.before(new Timestamp(System.currentTimeMillis() + LIMITE_LOGIN));
		}
		return false;
	}
	
	public static class ManutencaoProgramadaInfo implements Serializable
	{
	
		public ManutencaoProgramadaInfo(Timestamp dhParada, BigDecimal tempoIndisponivel, String mensagem)
		{
			this.dhParada = dhParada;
			this.tempoIndisponivel = tempoIndisponivel;
			this.mensagem = mensagem;
		}
		
		public Timestamp dhParada;
		public BigDecimal tempoIndisponivel;
		public String mensagem;
	}
}
