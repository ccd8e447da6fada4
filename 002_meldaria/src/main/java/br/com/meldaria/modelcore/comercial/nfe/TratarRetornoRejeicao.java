/*
 * Builds a readable rejection message for model 55 notes from a rejection table stored in the JSON
 * resource rejeicoesNfe.json. validacoesOcorrenciaRejeicao decides whether the rewrite applies.
 * ajusteMensagemOcorrencia loads the table into the static map the first time it finds the map
 * empty, looks up the status code and formats the message. The map is shared by every call and
 * keyed by rejection id. Whenever a step fails or finds nothing, the caller gets back the motive
 * it passed in.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.modelcore.comercial.Rejeicao;
import br.com.meldaria.modelcore.comercial.Rejeicoes;
import br.com.meldaria.modelcore.comercial.nfe.template.RejeicoesLoarder;
import br.com.meldaria.modelcore.comercial.nfse.ObjectParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TratarRetornoRejeicao {

	private static final Logger logger = Logger.getLogger(TratarRetornoRejeicao.class);
	
	/**
	 * A relative resource name, so getResourceAsStream resolves it inside the package of
	 * RejeicoesLoarder.
	 */
	private static final String MENSAGENS_REJEICOES_NFE = "rejeicoesNfe.json";

	/**
	 * Empty means not loaded yet, so each call retries the load until at least one rejection has
	 * been stored.
	 */
	private static Map<Integer, Rejeicao> rejeicoesNfeMap = new HashMap<Integer, Rejeicao>();

	/**
	 * True only when all three hold, e.g. (100, 55, "V") gives true and (100, 65, "V") gives
	 * false; a null tipMov gives false because equals is called on the constant.
	 */
	public static Boolean validacoesOcorrenciaRejeicao(int codigoStatus, int codModDocNota, String tipMov){
		try {

			final String tpMovimentoVenda = "V";

			return 
					(55 == codModDocNota)	//Validacao feita pois o metodo ajustarMensagemOcorrencia deve ser preenchido apenas para as notas de modelo 55
					&& codigoStatus > 0
					&& tpMovimentoVenda.equals(tipMov);

		} catch ( Exception e) {
			logger.error("Erro no metodo validacoesOcorrenciaRejeicao: {}", e);
			return Boolean.FALSE;
		}
	}
	
	public static String ajusteMensagemOcorrencia(String motivo, int codigoStatus, int codModDocNota){
		String msgMotivo = "";
				
		try {
			//Recuperar todos os registros do mapa de rejeicoes
			if ( rejeicoesNfeMap.isEmpty() ) {
				convertRejeicoesMap();
			}		
			
			// Also covers a load that yielded nothing, so callers still get their own text.
			if ( !StringUtils.isNotEmpty(codigoStatus) || rejeicoesNfeMap.isEmpty() ){
				return motivo;
			}			
			
			Rejeicao rejeicao = obterRejeicao( codModDocNota, codigoStatus );
			
			if ( rejeicao == null ){
				return motivo;
			}
			
			// A supplied motive always wins; the stored pending message is used only when motive
			// is null.
			if (motivo != null) {
				msgMotivo = motivo;
			} else {
				// Encodes with the platform default charset and decodes the bytes as UTF-8.
				msgMotivo = new String( rejeicao.getMsgPendencia().getBytes(), StandardCharsets.UTF_8);
			}

			// Produces four lines, "Rejeição: <id>", "Pendência: <motive>", "Sugestão: …" and
			// "Central de Ajuda: …", each ending in "\n"; a null suggestion or link throws and
			// ends in the catch below.
			return new StringBuilder()
					.append("Rejeição: ").append(rejeicao.getIdRejeicao()).append("\n")
					.append("Pendência: ").append(msgMotivo).append("\n")
					.append("Sugestão: ").append(  new String( rejeicao.getMsgSugestao().getBytes(), StandardCharsets.UTF_8 ) ).append("\n")
					.append("Central de Ajuda: ").append( new String( rejeicao.getLinkCentralAjuda().getBytes(), StandardCharsets.UTF_8 ) ).append("\n")
					.toString();
			
		} catch ( Exception e) {
			// Any failure, including a missing resource, degrades to the original motive instead
			// of propagating.
			logger.error("Erro no metodo ajusteMensagemOcorrencia: {}", e);
			return motivo;
		}		
	}	
	
	/**
	 * Only model 55 has a table, so any other model yields null and the caller returns the motive
	 * unchanged.
	 */
	private static Rejeicao obterRejeicao(int codModDocNota, int idRejeicao){

		switch ( codModDocNota ) {
		case 55:
			return rejeicoesNfeMap.containsKey(idRejeicao) ? rejeicoesNfeMap.get(idRejeicao) : null;
		default:
			return null;
		}

	}
	
	private static Map<Integer, Rejeicao> convertRejeicoesMap() throws Exception{

		Rejeicoes rejeicoes = getRPSEnvioLoteAsJSONObject();

		if ( rejeicoes == null ) {
			return new HashMap<>();
		}

		for (Rejeicao rejeicao: rejeicoes.getRejeicoes()){
			// On duplicate ids the first entry in the JSON is kept.
			if (!rejeicoesNfeMap.containsKey(rejeicao.getIdRejeicao())){
				rejeicoesNfeMap.put(rejeicao.getIdRejeicao(), rejeicao);
			}
		}

		return rejeicoesNfeMap;
	}	
	
	private static Rejeicoes getRPSEnvioLoteAsJSONObject() throws Exception {

		// A missing resource gives a null stream, and the reader constructor then throws
		// NullPointerException; the reader uses the platform default charset.
		InputStream inputStreamObject = RejeicoesLoarder.class.getResourceAsStream(MENSAGENS_REJEICOES_NFE);
		JsonElement element = new JsonParser().parse( new InputStreamReader(inputStreamObject) );
		return ObjectParser.objectFromJson(element, Rejeicoes.class);

	}
	
}
