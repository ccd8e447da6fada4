/*
 * Checks rule form input: executarValidacoes requires, in order, at least one event flag equal to
 * "S", a name of at most 30 characters, and a name with no space. Each failure is registered
 * through SKError with its own code and then thrown. inserirSTP normalizes a name to upper case
 * with the STP_ prefix.
 */
package br.com.meldaria.modelcore.gerenciadorobjetos.validacao;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class ValidarDados {
	
	private static String ESPACO = " ";
	private static final String STP_ = "STP_"; 
	private String CORE_F00001 = "CORE_F00001";
	private String CORE_F00003 = "CORE_F00003";
	private String CORE_F00004 = "CORE_F00004";
	private String camposSelecionadosMsgException = "É necessário informar o evento: Insert, Update ou/e Delete";
	private String stringContemEspacoMsgException = "O campo Nome Regra não pode conter mais de uma palavra";
	
	
	public void executarValidacoes(String inserir, String atualizar, String deletar, String nomeRegra) throws Exception{
		
		if(!this.isCamposSelecionados(inserir, atualizar, deletar)){
			
			throw (Exception) SKError.registry(TSLevel.ERROR, CORE_F00001, new Exception(this.camposSelecionadosMsgException));
		}
		
		// Length is tested before spaces, so "minha regra longa demais para caber aqui" (40
		// characters) reports CORE_F00003, not CORE_F00004; a null name throws
		// NullPointerException here.
		if(nomeRegra.length() > 30){
			throw (Exception) SKError.registry(TSLevel.ERROR, CORE_F00003, new Exception("A regra: ".concat(nomeRegra).concat(" possui "+nomeRegra.length()+" caracteres e o valor máximo permitido são 30 caracteres")));
		}
		
		if(nomeRegra.contains(ESPACO)){
			throw (Exception) SKError.registry(TSLevel.ERROR, CORE_F00004, new Exception(this.stringContemEspacoMsgException));
		}
		
	}

	
	private boolean isCamposSelecionados(String inserir, String atualizar, String deletar){
		
		// Null flags count as "N", and only an exact upper-case "S" passes, so "s" alone fails.
		if (inserir == null) {
			inserir = "N";
		}
		if (atualizar == null) {
			atualizar = "N";
		}
		if (deletar == null) {
			deletar = "N";
		}

		if (inserir.equals("S") || atualizar.equals("S") || deletar.equals("S")) {
			
			return true;
			
		} else{
			
			return false;
		}
	}
	
	public String inserirSTP(String nomeRegra){
		
		// Upper-casing first lets a lower-case prefix match: "stp_teste" becomes "STP_TESTE" with
		// no second prefix, and "teste" also becomes "STP_TESTE".
		nomeRegra = nomeRegra.toUpperCase();
		if(!nomeRegra.startsWith(STP_)){
			nomeRegra = STP_.concat(nomeRegra);
		}
		return nomeRegra;
	}
	
}
