/*
 * Sorts a batch of service-invoice records before lot generation. setLoteNFEs indexes the records
 * by NUNOTA. executaTriagem then rebuilds the lot and four exclusion maps: operation types whose
 * NFSE is not "N", companies whose financial NFSE is neither "1" nor "2", notes whose status is E,
 * A or D, and notes with an open limit release. The getters and gerarAvisos read those maps, so
 * they need executaTriagem to have run first. Before it runs they throw NullPointerException,
 * except getBlackListTOP, which returns null.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ValidadorNFSe {
    private Map<BigDecimal, DynamicVO> mapNFSe;
    private Map<BigDecimal, DynamicVO> blackListTOP;
    private Map<BigDecimal, DynamicVO> blackListEmpresas;
    private Map<BigDecimal, DynamicVO> blackListNFEs;
    private Map<BigDecimal, DynamicVO> loteNFEs;
    private Map<BigDecimal, DynamicVO> liberacaoLim;
    /**
     * Starts true and is set back to true by setLoteNFEs, so each new batch is judged from
     * scratch.
     */
    private boolean ehEmpresaUnica = true;
    public static final String NFES_NAO_USA = "0";
    public static final String NFSE_PRODUCAO = "1";
    public static final String NFSE_HOMOLOGACAO = "2";
    public static final String NFSE_NORMAL = "N";
    public static final String NFSE_CONVENCIONAL = "M";
    /**
     * Shared static lookup, filled once in the static block and read only to build warning text.
     */
    private static final Map<String, String> STATUS_NFSE = new HashMap();

    static {
        STATUS_NFSE.put("E", "Aguardando Autoriza\u00e7\u00e3o");
        STATUS_NFSE.put("A", "Aprovada");
        STATUS_NFSE.put("D", "Denegada");
    }

    /**
     * Records with the same NUNOTA collapse into one, and the last one wins. The blacklists are
     * not cleared here; executaTriagem rebuilds them.
     */
    public void setLoteNFEs(Collection<DynamicVO> listaNFEs) {
        this.mapNFSe = new HashMap();

        for (DynamicVO cabVO : listaNFEs) {
            this.mapNFSe.put(cabVO.asBigDecimal("NUNOTA"), cabVO);
        }

        this.ehEmpresaUnica = true;
    }

    public Collection<DynamicVO> getBlackListTOP() {
        return this.blackListTOP != null ? this.blackListTOP.values() : null;
    }

    /**
     * Every map is recreated on each call, so results from an earlier run are dropped. With no
     * batch set, all of them stay empty.
     */
    public void executaTriagem() {
        BigDecimal codigoEmpresa = null;
        this.blackListTOP = new HashMap();
        this.blackListEmpresas = new HashMap();
        this.blackListNFEs = new HashMap();
        this.loteNFEs = new HashMap();
        this.liberacaoLim = new HashMap();
        if (this.mapNFSe != null) {
            for (DynamicVO nfesVO : this.mapNFSe.values()) {
                DynamicVO topVO = nfesVO.asDymamicVO("TipoOperacao");
                DynamicVO empresaVO = nfesVO.asDymamicVO("Empresa");
                // The first record stores its CODEMP, and each later record is compared with it.
                // For CODEMP values 1, 1 and 2 the flag goes true, true, false. Once it is false
                // the else branch runs instead, so it never turns true again. A missing CODEMP
                // counts as 0.
                if (codigoEmpresa != null && this.ehEmpresaUnica) {
                    this.ehEmpresaUnica = codigoEmpresa.intValue() == empresaVO.asBigDecimalOrZero("CODEMP").intValue();
                } else {
                    codigoEmpresa = empresaVO.asBigDecimalOrZero("CODEMP");
                }

                // Every note enters the lot, including blacklisted ones; the lot itself is not
                // filtered.
                this.loteNFEs.put(nfesVO.asBigDecimal("NUNOTA"), nfesVO);
                if (!this.ehTopNFSe(topVO) && !this.blackListTOP.keySet().contains(topVO.asBigDecimal("CODTIPOPER"))) {
                    this.blackListTOP.put(topVO.asBigDecimal("CODTIPOPER"), topVO);
                }

                // Each company must have an EmpresaFinanceiro record, because isEmissoraNFSe reads
                // from it without a null check.
                if (!this.isEmissoraNFSe(empresaVO.asDymamicVO("EmpresaFinanceiro")) && !this.blackListEmpresas.keySet().contains(empresaVO.asBigDecimal("CODEMP"))) {
                    this.blackListEmpresas.put(empresaVO.asBigDecimal("CODEMP"), empresaVO);
                }

                if (!this.isStatusValidoGeracaoLote(nfesVO)) {
                    this.blackListNFEs.put(nfesVO.asBigDecimal("NUNOTA"), nfesVO);
                }
                
                // Runs one database query per note in the batch.
                if (this.isPendenteLibLim(nfesVO)) {
                	this.liberacaoLim.put(nfesVO.asBigDecimal("NUNOTA"), nfesVO);
                }
            }

        }
    }
    
    private boolean isPendenteLibLim(DynamicVO nfesVO) {
    	BigDecimal nunota = nfesVO.asBigDecimal("NUNOTA");
        
    	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try {
			// Any LiberacaoLimite row whose NUCHAVE is this note and whose DHLIB is still null
			// makes the note pending.
			Collection<?> lib = dwfFacade.findByDynamicFinder(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.DHLIB IS NULL", new Object[] {nunota}));
			if (!lib.isEmpty()) {
				return true;
			}
		} catch (Exception e) {
			// A failed query stops the whole triage with an unchecked exception, logged under
			// CORE_E01503.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01503", new IllegalStateException(e));
		}
    	
    	return false;
	}

	private boolean isStatusValidoGeracaoLote(DynamicVO nfesVO) {
        String statusNFEs = nfesVO.asString("STATUSNFSE");
        String statusInvalidos = "E-A-D";
        // A null status is accepted. Any other status is rejected if it appears anywhere in
        // "E-A-D", so the codes E, A and D match, and so do values such as "E-A".
        return statusNFEs == null || statusInvalidos.indexOf(statusNFEs) < 0;
    }

    private boolean isEmissoraNFSe(DynamicVO empresaFinVO) {
        String ambienteNFSe = empresaFinVO.asString("NFSE");
        // Accepts only the NFSE_PRODUCAO and NFSE_HOMOLOGACAO values; "0" or null means the
        // company does not issue.
        return "1".equals(ambienteNFSe) || "2".equals(ambienteNFSe);
    }

    private boolean ehTopNFSe(DynamicVO top) {
        String tipoNFSE = top.asString("NFSE");
        // Only NFSE_NORMAL passes, so an operation marked NFSE_CONVENCIONAL is blacklisted.
        return "N".equals(tipoNFSE);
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
     * Keys repeat across groups. A note that is both blacklisted and pending release produces
     * "Nota: n" twice, and the pending-release text replaces the status text because that loop
     * runs last. Iteration order follows HashMap order.
     */
    public Map<String, String> gerarAvisos() {
        Map<String, String> mapAvisos = new HashMap();

        for (DynamicVO e : this.blackListEmpresas.values()) {
            String nomeItem = "Empresa: " + e.asBigDecimalOrZero("CODEMP") + " - " + e.asString("RAZAOSOCIAL");
            String descrProblema = "Empresa '" + e.asString("RAZAOSOCIAL") + "' n\u00e3o configurada para emiss\u00e3o de NFSe.";
            mapAvisos.put(nomeItem, descrProblema);
        }

        for (DynamicVO top : this.blackListTOP.values()) {
            String nomeItem = "TOP: " + top.asBigDecimalOrZero("CODTIPOPER") + " - " + top.asString("DESCROPER");
            String descrProblema = "Opera\u00e7\u00e3o '" + top.asString("DESCROPER") + "' n\u00e3o configurada para emiss\u00e3o de NFSe.";
            mapAvisos.put(nomeItem, descrProblema);
        }

        for (DynamicVO nfes : this.blackListNFEs.values()) {
            String nomeItem = "Nota: " + nfes.asBigDecimalOrZero("NUNOTA");
            String descrProblema = "Nota " + nfes.asBigDecimalOrZero("NUNOTA") + " com status inv\u00e1lido.";
            String statusNfse = nfes.asString("STATUSNFSE");
            // A status that is not in STATUS_NFSE keeps the generic invalid-status text.
            if (STATUS_NFSE.containsKey(statusNfse)) {
                descrProblema = "Nota " + nfes.asBigDecimalOrZero("NUNOTA") + " com status " + STATUS_NFSE.get(statusNfse) + " n\u00e3o pode Gerar Lote.";
            }

            mapAvisos.put(nomeItem, descrProblema);
        }

        for (DynamicVO nfes : this.liberacaoLim.values()) {
            String nomeItem = "Nota: " + nfes.asBigDecimalOrZero("NUNOTA");
            String descrProblema = "Nota " + nfes.asBigDecimalOrZero("NUNOTA") + " pendente de libera\u00e7\u00e3o.";
            mapAvisos.put(nomeItem, descrProblema);
        }

        return mapAvisos;
    }
}
