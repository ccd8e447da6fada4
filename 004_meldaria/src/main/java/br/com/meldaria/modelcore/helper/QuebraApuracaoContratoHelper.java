/*
 * Rebuilds the stored breakage ("quebra") records of storage contracts and saves them as
 * QuebraApuracaoContratos rows. Contract rows come as JSON from ArmazensGeraisHelper, and each
 * row's TIPQUEBRA description is mapped to a code "T", "B" or "M". For each contract, the existing
 * rows are deleted and the detail items are re-read for the contract's period and service. New
 * records are then built per product of the contract and saved one by one. The "T" and "B" paths
 * keep only items whose movement label matches, merging equal records by summing quantities; the
 * "M" path gives every product the contract's apurated total.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.analytics.utils.JsonUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class QuebraApuracaoContratoHelper {

    /**
     * Localized labels read from the bundle keyed on ArmazensGeraisHelper; they are compared for
     * exact equality against TIPQUEBRA, MOVIMENTO and TIPO values in the JSON, so they must match
     * what that helper emits.
     */
    private static final String MSG_SAIDA = "msgSaida";
    private static final String SAIDAS = I18nServerSideBundle.getString(MSG_SAIDA, ArmazensGeraisHelper.class);
    private static final String MSG_QUEBRA = "msgQuebra";
	private static final String QUEBRA = I18nServerSideBundle.getString(MSG_QUEBRA, ArmazensGeraisHelper.class);
    private static final String MSG_ENTRADA = "msgEntrada";
	private static final String ENTRADA = I18nServerSideBundle.getString(MSG_ENTRADA, ArmazensGeraisHelper.class);
	/**
	 * Parses DATAINICIO, DATAFINAL and DTMOV as day/month/year; the single static instance is
	 * shared by every method here.
	 */
	private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("dd/MM/yyyy");
	private static final String MSG_QUEBRA_TECNICA = "msgQuebraTecnica";
	private static final String QUEBRA_TECNICA = I18nServerSideBundle.getString(MSG_QUEBRA_TECNICA, ArmazensGeraisHelper.class);
	private static final String MSG_QUEBRA_MASSA = "msgQuebraMassa";
	private static final String QUEBRA_MASSA = I18nServerSideBundle.getString(MSG_QUEBRA_MASSA, ArmazensGeraisHelper.class);
	private static final String MSG_QUEBRA_TRANSBORDO = "msgQuebraTransbordo";
	private static final String QUEBRA_TRANSBORDO = I18nServerSideBundle.getString(MSG_QUEBRA_TRANSBORDO, ArmazensGeraisHelper.class);

	
	/**
	 * Processes every contract row returned with all three filters set to zero, in array order;
	 * each row is handled independently by the private overload.
	 */
	public static void processaQuebras() throws Exception {
		
		JsonArray contratosArray = getArrayQuebras();

		for (int i = 0; i < contratosArray.size(); i++) {
	            JsonObject contratoObject = contratosArray.get(i).getAsJsonObject();
	            
	            processaQuebras(contratoObject);
		}



	}

	/**
	 * Only rows whose TIPQUEBRA maps to "T" and whose Contrato row has SITCONT "A" are
	 * reprocessed; a null result from the helper leaves the array empty, so nothing runs.
	 */
	public static void processaQuebrasTecnicas() throws Exception {

		JsonObject contratosObject = ArmazensGeraisHelper.getInfoFatContQuebraTecProcessamento();
		JsonArray contratosArray = new JsonArray();
		if (contratosObject != null) {
			contratosArray = contratosObject.get("contrato").getAsJsonArray();
		}
		for (int i = 0; i < contratosArray.size(); i++) {
			JsonObject contratoObject = contratosArray.get(i).getAsJsonObject();

			// An unrecognized description maps to "", which fails the "T" test and skips the row.
			String tipQuebra = getTipoQuebraByDescription(contratoObject.get("TIPQUEBRA").getAsString());

			if ("T".equals(tipQuebra)
					&& isContratoAtivo(contratoObject.get("NUMCONTRATO").getAsBigDecimal())) {
				processaQuebras(contratoObject);
				
			}
		}

	}


	/**
	 * Same flow as the no-argument entry point but with the rows filtered by contract, partner and
	 * company.
	 */
	public static void processaQuebrasByContrato(BigDecimal numContrato, BigDecimal codParc, BigDecimal codEmpr) throws Exception {
		JsonArray contratosArray = getArrayQuebras(numContrato, codParc, codEmpr);
		for (int i = 0; i < contratosArray.size(); i++) {
            JsonObject contratoObject = contratosArray.get(i).getAsJsonObject();
            processaQuebras(contratoObject);
		}
	}
	
	/**
	 * Order per contract is parse, delete, rebuild. A TIPQUEBRA that maps to "" still deletes the
	 * contract's rows but saves nothing new.
	 */
	private static void processaQuebras(JsonObject contratoObject) throws Exception {
		String descriptionQuebra = contratoObject.get("TIPQUEBRA").getAsString();
		BigDecimal numContrato = contratoObject.get("NUMCONTRATO").getAsBigDecimal();
        Date dataInicial = FORMATTER.parse(contratoObject.get("DATAINICIO").getAsString());
        Date dataFinal = FORMATTER.parse(contratoObject.get("DATAFINAL").getAsString());
        
        BigDecimal codServ = null;
        
        // CODSERV is optional; when absent, null is passed on to the detail query.
        JsonElement codServObj = contratoObject.get("CODSERV");
        
		if (codServObj != null) {
			codServ = codServObj.getAsBigDecimal();
        }
        String tipQuebra = getTipoQuebraByDescription(descriptionQuebra);
		// PERCOBRAQUE is normalized to a one-letter period code before it reaches the detail
		// query.
		String periodicidade = getPeriodicidade(contratoObject.get("PERCOBRAQUE").getAsString());
		BigDecimal codParc = contratoObject.get("CODPARC").getAsBigDecimal();
		
		BigDecimal quebraMassaApurada = null;
		
		// TOTALQUEBRA is read only for mass breakage, so rows of other types need not carry it.
		if ("M".equals(tipQuebra)) {
			quebraMassaApurada = contratoObject.get("TOTALQUEBRA").getAsBigDecimal(); 
		}

		// Deleting first makes a rerun replace the contract's records instead of adding
		// duplicates.
		removeQuebrasByContrato(numContrato);
		
		if ("T".equals(tipQuebra)) {
		processaQuebrasTecnica(numContrato,dataInicial, dataFinal, codServ, periodicidade, codParc, tipQuebra);	
		} 		
		else if ("B".equals(tipQuebra)) {
			
			processaQuebrasTransbordo(numContrato, dataInicial, dataFinal, codServ, periodicidade, codParc, tipQuebra);	
		} 
		else if ("M".equals(tipQuebra)) {
			
			processaQuebrasMassa(numContrato, dataInicial, dataFinal, codServ, periodicidade, codParc, tipQuebra, quebraMassaApurada);	
		} 
	}
	

	/**
	 * Maps a localized description to "T" (technical), "B" (transbordo) or "M" (mass); any other
	 * value, including a different-language label, gives "".
	 */
	private static String getTipoQuebraByDescription(String descriptionQuebra) {
		String tipQuebra = "";
		if (QUEBRA_TECNICA.equals(descriptionQuebra)) {
			tipQuebra = "T";
		}
		else if (QUEBRA_TRANSBORDO.equals(descriptionQuebra)) {
			tipQuebra = "B";

		}
		else if (QUEBRA_MASSA.equals(descriptionQuebra)) {
			tipQuebra = "M";

		}
		
		return tipQuebra;
	}
	
	/**
	 * Passes zero for contract, partner and company.
	 */
	private static JsonArray getArrayQuebras() throws Exception {
		return getArrayQuebras(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
	}
	
	/**
	 * Expects the helper's result to hold the rows under the "contrato" key.
	 */
	private static JsonArray getArrayQuebras(BigDecimal numContrato, BigDecimal codParc, BigDecimal codEmpr) throws Exception {
		JsonObject contratosObject = ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr);
		return contratosObject.get("contrato").getAsJsonArray();
	}

	/**
	 * Technical breakage keeps only detail items whose movement label equals the QUEBRA label.
	 */
	private static void processaQuebrasTecnica(BigDecimal numContrato, Date dataInicial, Date dataFinal, BigDecimal codServ,
	String periodicidade, BigDecimal codParc, String tipQuebra) throws Exception {
		JsonObject quebras = ArmazensGeraisHelper.getDetailFatContQuebraTec(numContrato, dataInicial, dataFinal, codServ,
				periodicidade);
		saveApuracaoQuebra(getQuebrasFromJsonObject(quebras, numContrato, codParc, tipQuebra, QUEBRA));
	}

	/**
	 * Transbordo keeps only detail items whose movement label equals the ENTRADA label; their
	 * quantity comes from TRASTOTAL.
	 */
	private static void processaQuebrasTransbordo(BigDecimal numContrato, Date dataInicial, Date dataFinal, BigDecimal codServ,
											String periodicidade, BigDecimal codParc, String tipQuebra) throws Exception {
		JsonObject quebras = ArmazensGeraisHelper.getDetailFatContQuebraTec(numContrato, dataInicial, dataFinal, codServ,
				periodicidade);
		saveApuracaoQuebra(getQuebrasFromJsonObject(quebras, numContrato, codParc, tipQuebra, ENTRADA));
	}
	
	/**
	 * Mass breakage builds one record per contract product, each stamped with the current time and
	 * carrying the full apurated total. Every record gets the same NUNOTA. These records bypass
	 * addQuebraIfNotExists, so no merging happens.
	 */
	private static void processaQuebrasMassa(BigDecimal numContrato, Date dataInicial, Date dataFinal, BigDecimal codServ,
			String periodicidade, BigDecimal codParc, String tipQuebra, BigDecimal quebraMassaApurada) throws Exception {
		
		JsonObject quebrasObjectNunota = ArmazensGeraisHelper.getDetailFatContQuebraTec(numContrato, dataInicial, dataFinal, codServ,
				periodicidade);
		
		BigDecimal nunota = getNuNotaQuebraMassa(quebrasObjectNunota, numContrato, codParc, tipQuebra); 
		
		List<QuebraApuracaoContratos> quebras = new ArrayList<QuebraApuracaoContratos>();
		
			for (DynamicVO produtoVO : getProdByContrato(numContrato)) {
				QuebraApuracaoContratos quebra = new QuebraApuracaoContratos();
				
				quebra.setDtRefQuebra(TimeUtils.getNow());
				quebra.setCodParc(codParc);
				quebra.setCodProd(produtoVO.asBigDecimal("CODPROD"));
				quebra.setNumContrato(numContrato);
				quebra.setQuantidade(quebraMassaApurada);
				quebra.setTipo(tipQuebra);
				quebra.setNuNota(nunota);
				quebras.add(quebra);
			}
			
			saveApuracaoQuebra(quebras);
	}

	/**
	 * For each item whose label equals tipoMovimento, one record per contract product is built.
	 * Records equal on date and contract are merged through addQuebraIfNotExists, so quantities
	 * for the same DTMOV add up in the first record kept.
	 */
	private static List<QuebraApuracaoContratos> getQuebrasFromJsonObject(JsonObject quebrasJson, BigDecimal numContrato,
			BigDecimal codParc, String tipQuebra, String tipoMovimento) throws Exception {
		JsonArray arrayQuebras = (JsonArray) quebrasJson.getAsJsonArray("servicosItens");

		List<QuebraApuracaoContratos> quebras = new ArrayList<QuebraApuracaoContratos>();
		String tipo = "";

		for (int i = 0; i < arrayQuebras.size(); i++) {
			JsonObject quebraJson = arrayQuebras.get(i).getAsJsonObject();
			
			// The label comes from MOVIMENTO when present, otherwise from TIPO, otherwise "",
			// which matches neither wanted label.
			tipo = quebraJson.get("MOVIMENTO") != null ? quebraJson.get("MOVIMENTO").getAsString() : 
				(quebraJson.get("TIPO") != null ? quebraJson.get("TIPO").getAsString() : "");

			if (tipoMovimento.equals(tipo)) {
				
				for (DynamicVO produtoVO : getProdByContrato(numContrato)) {
					QuebraApuracaoContratos quebra = new QuebraApuracaoContratos();
					
					// The record's reference date is the item's DTMOV at midnight, taken from the
					// day-level format.
					Date parsedDate = FORMATTER.parse(quebraJson.get("DTMOV").getAsString());
					quebra.setDtRefQuebra(new Timestamp(parsedDate.getTime()));
					quebra.setCodParc(codParc);
					quebra.setNumContrato(numContrato);
					quebra.setCodProd(produtoVO.asBigDecimal("CODPROD"));
					
					
					// The quantity field depends on the label: QUEBRA items use "QUEBRA", ENTRADA
					// items use "TRASTOTAL". Since tipo already equals tipoMovimento, one branch
					// applies.
					if (QUEBRA.equals(tipo)) {
						quebra.setQuantidade(quebraJson.get("QUEBRA").getAsBigDecimal());
						quebra.setNuNota(getNuNota(arrayQuebras, parsedDate, tipo, tipQuebra));
						
					}else if(ENTRADA.equals(tipo)){
						quebra.setQuantidade(quebraJson.get("TRASTOTAL").getAsBigDecimal());
						quebra.setNuNota(getNuNota(arrayQuebras, parsedDate, tipo, tipQuebra));
					}
					
					quebra.setTipo(tipQuebra);
	
					addQuebraIfNotExists(quebras, quebra);
				}
			}
		}

		return quebras;
	}

	/**
	 * Scans the whole item list and returns the first NUNOTA that qualifies, or null. For a QUEBRA
	 * label, the item must be a "Nota Quebra" movement dated strictly after dataApuracao, with a
	 * positive NUNOTA. For type "B", the item's TIPO must equal SAIDAS with ARMTIPAPU equal to 5.
	 * Example: apuration on 01/03 with a "Nota Quebra" item NUNOTA 120 on 05/03 returns 120, while
	 * one dated 01/03 is skipped.
	 */
	private static BigDecimal getNuNota(JsonArray arrayQuebras, Date dataApuracao, String tipo,
			String tipQuebra) throws ParseException {		
		for (int i = 0; i < arrayQuebras.size(); i++) {
			JsonObject quebraJson = arrayQuebras.get(i).getAsJsonObject();
			Date parsedDate = FORMATTER.parse(quebraJson.get("DTMOV").getAsString());
			// An empty NUNOTA string becomes null instead of failing the numeric parse.
			BigDecimal nunota = quebraJson.get("NUNOTA").getAsString().isEmpty() ? null : quebraJson.get("NUNOTA").getAsBigDecimal();

			// A missing MOVIMENTO counts as not a breakage note.
			Boolean isNotaQuebra = JsonUtils.getOrNull(quebraJson, "MOVIMENTO") != null ?
			"Nota Quebra".equals(JsonUtils.getOrNull(quebraJson, "MOVIMENTO").getAsString()) : false;

			String tipMovimTop = JsonUtils.getOrNull(quebraJson, "TIPO") != null ? JsonUtils.getOrNull(quebraJson, "TIPO").getAsString(): "";
			
			// A missing ARMTIPAPU defaults to zero, which never equals 5.
			BigDecimal tipoMovimArm = JsonUtils.getOrNull(quebraJson, "ARMTIPAPU") != null ?
			JsonUtils.getOrNull(quebraJson, "ARMTIPAPU").getAsBigDecimal() : BigDecimal.ZERO;
			
			if (QUEBRA.equals(tipo) && (nunota != null &&
			BigDecimal.ZERO.compareTo(nunota) < 0 && parsedDate.getTime() > dataApuracao.getTime() && isNotaQuebra)) {
				
				return nunota;
				
			}else if(tipQuebra.equals("B") &&( (SAIDAS.equals(tipMovimTop) && BigDecimal.valueOf(5).compareTo(tipoMovimArm) == 0))) {
				
				return nunota;
			}		
		}
		return null;
	}

	/**
	 * Returns the NUNOTA of the first item whose TIPO equals SAIDAS with ARMTIPAPU 5, or null when
	 * none qualifies. Unlike getNuNota, TIPO is read without a presence check.
	 */
	private static BigDecimal getNuNotaQuebraMassa(JsonObject quebrasJson, BigDecimal numContrato,
		BigDecimal codParc, String tipQuebra) throws Exception {	
	JsonArray arrayQuebras = (JsonArray) quebrasJson.getAsJsonArray("servicosItens");	
	for (int i = 0; i < arrayQuebras.size(); i++) {
		JsonObject quebraJsonObj = arrayQuebras.get(i).getAsJsonObject();	
		BigDecimal nunota = quebraJsonObj.get("NUNOTA").getAsString().isEmpty() ? null : quebraJsonObj.get("NUNOTA").getAsBigDecimal();
		String tipMovimTop = quebraJsonObj.get("TIPO").getAsString();	
		try {
			BigDecimal tipoMovimArm = JsonUtils.getOrNull(quebraJsonObj, "ARMTIPAPU") != null ?
			JsonUtils.getOrNull(quebraJsonObj, "ARMTIPAPU").getAsBigDecimal() : BigDecimal.ZERO;
			if(SAIDAS.equals(tipMovimTop) && BigDecimal.valueOf(5).compareTo(tipoMovimArm) == 0) {
			return nunota;
			}
		}
		catch (UnsupportedOperationException uoe) {	
			// item without a readable ARMTIPAPU is skipped
		}
	}
	return null;
}

	
	
	
	/**
	 * Linear search using QuebraApuracaoContratos.equals (date and contract only). On a match, the
	 * new quantity is added into the record already listed and the new object is discarded.
	 * First-seen order is kept. Example: quantities 10 then 5 on the same date and contract leave
	 * one record with 15.
	 */
	private static void addQuebraIfNotExists(List<QuebraApuracaoContratos> quebras, QuebraApuracaoContratos quebra) {
		boolean hasEquals = false;
		for (QuebraApuracaoContratos listedQuebra : quebras) {
			if (listedQuebra.equals(quebra)) { 
				hasEquals = true;
				BigDecimal qtdAtual = listedQuebra.getQuantidade();
				listedQuebra.setQuantidade(qtdAtual.add(quebra.getQuantidade()));
				break;				
			}
		}
		
		if (!hasEquals) {
			quebras.add(quebra);
		}
	}

	/**
	 * Each record is saved on its own. A failing save prints its stack trace and the loop
	 * continues, so part of the list can be stored while the rest is lost.
	 */
	private static void saveApuracaoQuebra(List<QuebraApuracaoContratos> quebras) throws Exception {
		JapeWrapper dao = JapeFactory.dao("QuebraApuracaoContratos");

		for (QuebraApuracaoContratos quebra : quebras) {
			try {
			dao.create()
			.set("DTREFQUE", quebra.getDtRefQuebra())
			.set("NUMCONTRATO", quebra.getNumContrato())
			.set("CODPARC", quebra.getCodParc())
			.set("CODPROD", quebra.getCodProd())
			.set("QUANTIDADE", quebra.getQuantidade())
			.set("TIPO", quebra.getTipo())
			.set("NUNOTA", quebra.getNuNota())
			.save();
			}catch(Exception exception) {
				exception.printStackTrace();
			}
			
		}
	}

	/**
	 * Deletes every QuebraApuracaoContratos row of the contract, whatever its type or date.
	 */
	public static void removeQuebrasByContrato(BigDecimal numContrato) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		dwfFacade.removeByCriteria(new FinderWrapper("QuebraApuracaoContratos", "this.NUMCONTRATO = ?",
				new Object[] { numContrato }));
	}

	/**
	 * Products linked to the contract in ProdutoServicoContrato; an empty result means no records
	 * are built for it.
	 */
	private static Collection<DynamicVO> getProdByContrato(BigDecimal numContrato) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> voContratos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(
				"ProdutoServicoContrato", "this.NUMCONTRATO = ?", new Object[] { numContrato }));

		return voContratos;
	}

	/**
	 * A contract counts as active only when SITCONT is "A".
	 */
	private static boolean isContratoAtivo(BigDecimal numContrato) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });

		return "A".equals(contratoVO.asString("SITCONT"));
	}
	
	/**
	 * Accepts either the Portuguese period name or its letter; anything else, including null,
	 * becomes "F".
	 */
	private static String getPeriodicidade(String sPeriodo) {
		if ("Diário".equals(sPeriodo) || "D".equals(sPeriodo)) {
			return "D";
		}
		else if ("Mensal".equals(sPeriodo) || "M".equals(sPeriodo)) {
			return "M";
		}
		else if ("Quinzenal".equals(sPeriodo) || "Q".equals(sPeriodo)) {
			return "Q";
		}
		else {
			return "F";
		}
	}

		/**
		 * One breakage record as written to QuebraApuracaoContratos. Identity for merging rests on
		 * dtRefQuebra and numContrato only.
		 */
		public static class QuebraApuracaoContratos {
	
			Timestamp dtRefQuebra;
			BigDecimal numContrato;
			BigDecimal codParc;
			BigDecimal codProd;
			BigDecimal quantidade;
			String tipo;
			BigDecimal nuNota;
			
			
			
	
			public BigDecimal getNuNota() {
				return nuNota;
			}
	
			public void setNuNota(BigDecimal nuNota) {
				this.nuNota = nuNota;
			}
	
			public Timestamp getDtRefQuebra() {
				return dtRefQuebra;
			}
	
			public void setDtRefQuebra(Timestamp dtRefQuebra) {
				this.dtRefQuebra = dtRefQuebra;
			}
	
			public BigDecimal getNumContrato() {
				return numContrato;
			}
	
			public void setNumContrato(BigDecimal numContrato) {
				this.numContrato = numContrato;
			}
	
			public BigDecimal getCodParc() {
				return codParc;
			}
	
			public void setCodParc(BigDecimal codParc) {
				this.codParc = codParc;
			}
	
			public BigDecimal getCodProd() {
				return codProd;
			}
	
			public void setCodProd(BigDecimal codProd) {
				this.codProd = codProd;
			}
	
			public BigDecimal getQuantidade() {
				return quantidade;
			}
	
			public void setQuantidade(BigDecimal quantidade) {
				this.quantidade = quantidade;
			}
	
			public String getTipo() {
				return tipo;
			}
	
			public void setTipo(String tipo) {
				this.tipo = tipo;
			}
		
			/**
			 * Hashes the same two fields equals compares, so equal records share a hash.
			 */
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((dtRefQuebra == null) ? 0 : dtRefQuebra.hashCode());
				result = prime * result + ((numContrato == null) ? 0 : numContrato.hashCode());
				return result;
			}
			/**
			 * Uses compareTo on both fields, so BigDecimal values such as 1.0 and 1.00 compare
			 * equal. Timestamps must match down to nanoseconds.
			 */
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				QuebraApuracaoContratos other = (QuebraApuracaoContratos) obj;
				if (dtRefQuebra == null) {
					if (other.dtRefQuebra != null)
						return false;
				} else if (dtRefQuebra.compareTo(other.dtRefQuebra) != 0)
					return false;

				if (numContrato == null) {
					if (other.numContrato != null)
						return false;
				} else if (numContrato.compareTo(other.numContrato) != 0)
					return false;
				return true;
			}
					
		}
	}
