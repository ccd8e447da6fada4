/*
 * Holds a fixed map from business process to the resource IDs that stand for it, filled once at
 * class load. UserProfileHelper walks this map to decide which processes a user reaches, and only
 * four processes have entries.
 */
package br.com.meldaria.modelcore.evo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProcessesUtil {

    /**
     * Both accessors hand out this same map and its lists, so changes a caller makes are seen by
     * every later caller.
     */
    private static HashMap<ProcessType, List<String>> processes = new HashMap<>();

    static {

        //PAGAMENTOS
        List<String> pagamentos = new ArrayList<>();
        // PAGAMENTOS and RECEBIMENTOS list the same two resource IDs, so access to one resource
        // grants both processes unless the user's access restrictions exclude one of them.
        pagamentos.add("br.com.meldaria.fin.cad.movimentacaoFinanceira");
        pagamentos.add("br.com.meldaria.fin.con.agendaFinanceira");
        processes.put(ProcessType.PAGAMENTOS, pagamentos);

        //RECEBIMENTOS
        List<String> recebimentos = new ArrayList<>();
        recebimentos.add("br.com.meldaria.fin.cad.movimentacaoFinanceira");
        recebimentos.add("br.com.meldaria.fin.con.agendaFinanceira");
        processes.put(ProcessType.RECEBIMENTOS, recebimentos);

        //CAIXAS E BANCOS
        List<String> caixasEBancos = new ArrayList<>();
        caixasEBancos.add("br.com.meldaria.fin.con.saldoBancario");
        caixasEBancos.add("br.com.meldaria.fin.cad.conciliacaoBancaria");
        processes.put(ProcessType.CAIXAS_E_BANCOS, caixasEBancos);

        //VENDAS
        List<String> vendas = new ArrayList<>();
        vendas.add("br.com.meldaria.mgecom.mov.selecaodedocumento");
        processes.put(ProcessType.VENDAS, vendas);
    }

    public static HashMap<ProcessType, List<String>> getAllProcess() {
        return processes;
    }

    /**
     * Returns null for a process with no entry, such as COMPRAS.
     */
    public static List<String> getResourcesIdsByProcess(ProcessType process) {
        return processes.get(process);
    }
}
