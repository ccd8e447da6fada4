/*
 * Sorts a batch of invoice headers into the notes that may go into an NFSe lot and lists of
 * rejected operation types, companies and notes, then turns those lists into warning texts.
 * Callers load the batch with setLoteNFEs, run executaTriagem, and only then read the getters or
 * gerarAvisos, because executaTriagem creates the result maps. Triage also records whether every
 * note belongs to the same company. It also records notes with a pending limit release, which may
 * happen whether or not the note was accepted.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ValidadorNFSe {
	/**
	 * Batch keyed by NUNOTA; a later header with the same NUNOTA replaces the earlier one.
	 */
	private Map<BigDecimal, DynamicVO> mapNFSe;
	private Map<BigDecimal, DynamicVO> blackListTOP;
	private Map<BigDecimal, DynamicVO> blackListEmpresas;
	private Map<BigDecimal, DynamicVO> blackListNFEs;
	private Map<BigDecimal, DynamicVO> loteNFEs;
	private Map<BigDecimal, DynamicVO> liberacaoLim;

	/**
	 * Reset only by setLoteNFEs, not by executaTriagem.
	 */
	private boolean ehEmpresaUnica = true;

	/**
	 * Values of the company finance NFSE field; only production and homologation count as an
	 * issuer.
	 */
	public static final String NFES_NAO_USA = "0";
	public static final String NFSE_PRODUCAO = "1";
	public static final String NFSE_HOMOLOGACAO = "2";
	public static final String NFSE_NORMAL = "N";
	public static final String NFSE_CONVENCIONAL = "M";

	/**
	 * Readable labels for the statuses that block lot generation, used only in gerarAvisos.
	 */
	private static final Map<String, String> STATUS_NFSE = new HashMap<>();

	static {
		STATUS_NFSE.put("E", "Aguardando Autorização");
		STATUS_NFSE.put("A", "Aprovada");
		STATUS_NFSE.put("D", "Denegada");
	}

	public void setLoteNFEs(Collection<DynamicVO> listaNFEs) {
		this.mapNFSe = new HashMap<>();
		for (DynamicVO cabVO : listaNFEs) {
			this.mapNFSe.put(cabVO.asBigDecimal("NUNOTA"), cabVO);
		
		}
		ehEmpresaUnica = true;
	}

	public Collection<DynamicVO> getBlackListTOP() {
		return this.blackListTOP != null ? this.blackListTOP.values() : null;
	}

	/**
	 * Every call rebuilds all result maps, so results from a previous triage are discarded; with
	 * no batch loaded they stay empty.
	 */
	public void executaTriagem() {
		BigDecimal codigoEmpresa = null;
		this.blackListTOP = new HashMap<>();
		this.blackListEmpresas = new HashMap<>();
		this.blackListNFEs = new HashMap<>();
		this.loteNFEs = new HashMap<>();
		this.liberacaoLim = new HashMap<>();
		if (this.mapNFSe == null)
			return;
		// Filtrando o lote inteiro e separando em listas
		for (DynamicVO nfesVO : this.mapNFSe.values()) {
			DynamicVO topVO = nfesVO.asDymamicVO("TipoOperacao");
			DynamicVO empresaVO = nfesVO.asDymamicVO("Empresa");
			// The first note sets the reference company, and later notes are compared by int
			// value; for CODEMP values 1, 1, 2 the flag ends false and is not set back to true
			// within the loop.
			if (codigoEmpresa != null && ehEmpresaUnica) {
				ehEmpresaUnica = (codigoEmpresa.intValue() == empresaVO.asBigDecimalOrZero("CODEMP").intValue());
			} else {
				codigoEmpresa = empresaVO.asBigDecimalOrZero("CODEMP");
			}
			// Se a TOP é NFSE, a Empresa é emissora e o status é válido manda pra lista de NFEs do lote
			if (ehTopNFSe(topVO) && isEmissoraNFSe(empresaVO.asDymamicVO("EmpresaFinanceiro")) && isStatusValidoGeracaoLote(nfesVO)) {
				this.loteNFEs.put(nfesVO.asBigDecimal("NUNOTA"),nfesVO);
			} else {
				// Se não for NFSE e não está na lista manda pra lista das TOP inválidas
				if (!ehTopNFSe(topVO) && !this.blackListTOP.keySet().contains(topVO.asBigDecimal("CODTIPOPER")))
					this.blackListTOP.put(topVO.asBigDecimal("CODTIPOPER"), topVO);
				// Se não for emissora de NFSe e não está na lista manda pra lista das Empresas
				// inválidas
				if (!isEmissoraNFSe(empresaVO.asDymamicVO("EmpresaFinanceiro")) && !this.blackListEmpresas.keySet().contains(empresaVO.asBigDecimal("CODEMP")))
					this.blackListEmpresas.put(empresaVO.asBigDecimal("CODEMP"), empresaVO);
				// Status da nota não é válido para geração de lote
				if (!isStatusValidoGeracaoLote(nfesVO)) {
					blackListNFEs.put(nfesVO.asBigDecimal("NUNOTA"),nfesVO);
				}
			}
			// Verificando pendência de Liberação Limite
			
			if (isPendenteLibLim(nfesVO)) {
				this.liberacaoLim.put(nfesVO.asBigDecimal("NUNOTA"),nfesVO);
			}
		}
	}

	private boolean isPendenteLibLim(DynamicVO nfesVO) {
		BigDecimal nunota = nfesVO.asBigDecimal("NUNOTA");
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try {
			// A release is pending when any LiberacaoLimite row has NUCHAVE equal to the NUNOTA
			// and no DHLIB; lookup exceptions are rethrown unchecked.
			Collection<?> lib = dwfFacade.findByDynamicFinder(new FinderWrapper("LiberacaoLimite","this.NUCHAVE = ? AND this.DHLIB IS NULL",new Object[]{nunota}));
			if(!lib.isEmpty()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean isStatusValidoGeracaoLote(DynamicVO nfesVO) {
		String statusNFEs = nfesVO.asString("STATUSNFSE");
		// indexOf on "E-A-D" rejects E, A and D; a null status is treated as valid.
		String statusInvalidos = "E-A-D";
		if(statusNFEs != null && statusInvalidos.indexOf(statusNFEs) >= 0)
			return false;
		return true;
	}

	private boolean isEmissoraNFSe(DynamicVO empresaFinVO) {
		String ambienteNFSe = empresaFinVO.asString("NFSE");
		if (!NFSE_PRODUCAO.equals(ambienteNFSe) && !NFSE_HOMOLOGACAO.equals(ambienteNFSe))
			return false;
		return true;
	}

	/**
	 * Only "N" counts; "M" and any other value make the operation type invalid.
	 */
	private boolean ehTopNFSe(DynamicVO top) {
		String tipoNFSE = top.asString("NFSE");
		return ("N".equals(tipoNFSE));
	}

	public Collection<DynamicVO> getBlackListEmpresas() {
		return this.blackListEmpresas.values();
	}

	public Collection<DynamicVO> getBlackListNFEs() {
		return this.blackListNFEs.values();
	}

	public Collection<DynamicVO> getLote() {
		return this.loteNFEs.values();
	}

	public boolean isLoteEmpresaUnica() {
		return this.ehEmpresaUnica;
	}
	
	/**
	 * Keys are item labels, so a note listed for both an invalid status and a pending release
	 * shares the key "Nota: n", and the release message, written later, replaces the status
	 * message.
	 */
	public Map<String, String> gerarAvisos() {
		Map<String, String> mapAvisos = new HashMap<>();
		for(DynamicVO e : this.blackListEmpresas.values()) {
			String nomeItem = new StringBuilder("Empresa: ").append(e.asBigDecimalOrZero("CODEMP")).append(" - ").append(e.asString("RAZAOSOCIAL")).toString();
			String descrProblema = new StringBuilder("Empresa '").append(e.asString("RAZAOSOCIAL")).append("' não configurada para emissão de NFSe.").toString();
			mapAvisos.put(nomeItem, descrProblema);
		}
		for(DynamicVO top : this.blackListTOP.values()) {
			String nomeItem = new StringBuilder("TOP: ").append(top.asBigDecimalOrZero("CODTIPOPER")).append(" - ").append(top.asString("DESCROPER")).toString();
			String descrProblema = new StringBuilder("Operação '").append(top.asString("DESCROPER")).append("' não configurada para emissão de NFSe.").toString();
			mapAvisos.put(nomeItem, descrProblema);
		}
		for(DynamicVO nfes : this.blackListNFEs.values()) {
			String nomeItem = new StringBuilder("Nota: ").append(nfes.asBigDecimalOrZero("NUNOTA")).toString();
			String descrProblema = new StringBuilder("Nota ").append(nfes.asBigDecimalOrZero("NUNOTA")).append(" com status inválido.").toString();
			String statusNfse = nfes.asString("STATUSNFSE");
			// Statuses without a label keep the generic "status inválido" text.
			if(STATUS_NFSE.containsKey(statusNfse)) {
				descrProblema = new StringBuilder("Nota ").append(nfes.asBigDecimalOrZero("NUNOTA")).append(" com status ").append(STATUS_NFSE.get(statusNfse)).append(" não pode Gerar Lote.").toString();
			}
			mapAvisos.put(nomeItem, descrProblema);
		}		
		// Validando pendência de Liberação Limite
		for(DynamicVO nfes : this.liberacaoLim.values()) {
			String nomeItem = new StringBuilder("Nota: ").append(nfes.asBigDecimalOrZero("NUNOTA")).toString();
			String descrProblema = new StringBuilder("Nota ").append(nfes.asBigDecimalOrZero("NUNOTA")).append(" pendente de liberação.").toString();
			mapAvisos.put(nomeItem, descrProblema);
		}
		return mapAvisos;
	}
}
