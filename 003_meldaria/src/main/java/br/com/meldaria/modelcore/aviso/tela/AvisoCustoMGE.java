/*
 * Builds the startup notice about which date drives cost updates, reading the integer cost-date
 * parameter inside an open JapeSession that the finally block closes on every path. A value of 1
 * yields no notice. Any other value yields the base explanation titled "Apuração de Custos", with
 * one extra paragraph for 0 and a different one for 2 or 3.
 */
package br.com.meldaria.modelcore.aviso.tela;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class AvisoCustoMGE implements AvisoInicializacaoTelaLoader
{
	@Override
	public AvisoInicializacaoTela loadAviso() throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			int tipDataCusto = MGECoreParameter.getParameterAsInt("com.data.para.atualizar.custo");
			
			// Null signals that no notice applies. Values other than 0, 1, 2 or 3 still get a
			// notice, but with only the base text.
			if (tipDataCusto == 1) {
				return null;
			}
			
			StringBuffer msg = new StringBuffer();
			
			msg.append("Devido a REGRAS FISCAIS o sistema foi ajustado para trabalhar com data para CUSTOS ");
			msg.append("\"Dt. Entrada/Saída\" e caso ela não esteja preenchida usaremos \"Dt. Negociação\".\n\n");
			
			if (tipDataCusto == 0) {
				msg.append(" Foi identificado que você possui configuração diferente de \"Dt. Entrada/Saída\",");
				msg.append(" para não ver esta mensagem novamente, basta ajustar o parâmetro \"Data para atualização de custo\" (DTPATUCUST) colocando a opção \"Entrada/Saída\".");
			}
			
			if (tipDataCusto == 2 || tipDataCusto == 3) {
				msg.append(" Foi identificado que você está usando configuração diferente do que é atualmente permitido,");
				msg.append(" entre em contato com a ");
				
				// The contact name depends on the application profile, so the same setting
				// produces different wording per installation.
				if (ApplicationProfileManager.getInstance().isMeldariaW()) msg.append("MELDARIA"); 
				else msg.append("JIVA");
				
				msg.append(" para se informar sobre as consequências de usar esta configuração.");
			}
			
			return new AvisoInicializacaoTelaLoader.AvisoInicializacaoTela("Apuração de Custos", msg.toString());
			
		} finally {
			JapeSession.close(hnd);
		}
	}
}
