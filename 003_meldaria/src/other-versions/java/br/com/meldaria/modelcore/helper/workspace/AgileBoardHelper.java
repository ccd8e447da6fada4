/*
 * Builds the JSON task board for one team and sprint. When no sprint is given it looks up the
 * current sprint, then runs the board query and groups the rows into players, stories and tasks. A
 * story row is placed in a separate entry for each board column its tasks fall in. Afterwards it
 * adds up the tasks of each story number per player to get a shared completion percentage, and
 * serializes the whole tree with Gson. buildJson overwrites the sprint field, so later calls reuse
 * the sprint it resolved.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.google.gson.Gson;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AgileBoardHelper {
    
    private String timeId;
    private String sprint;
    private JdbcWrapper jdbc;
    
    /**
     * IMPEDED shares code 1 with READY, so get(1) always returns READY because values() lists
     * READY first. Either lookup returns null for an unknown code or letter.
     */
    private enum Status {
        READY       (1, 'R'),
        IN_PROGRESS (2, 'P'),
        IN_TEST     (3, 'T'),
        DONE        (4, 'D'),
        IMPEDED     (1, 'I');
        
        private int codStatus;
        private char charStatus;
        
        private Status(int codStatus, char charStatus) {
            this.codStatus = codStatus;
            this.charStatus = charStatus;
        }
        
        public static Status get(int codStatus) {
            for(Status status : values()) {
                if (status.codStatus == codStatus)
                    return status;
            }
            return null;
        }
        
        public static Status get(char charStatus) {
            for(Status status : values()) {
                if (charStatus == status.charStatus)
                    return status;
            }
            return null;
        }
    }
    
    /**
     * Serialized by Gson, so its field names and those of the nested classes become the JSON keys.
     */
    private class Time {
        String timeId;
        String sprint;
        Collection<Player> players;
        
        public Time(String timeId) {
            this.timeId = timeId;
        }
    }
    
    private class Player {
        int codUsu;
        String nomeUsu;
        List<Estoria> estorias = new ArrayList<Estoria>();
    }
    
    private class Estoria {
        long numos;
        String parceiro;
        String titulo;
        List<Tarefa> tarefas = new ArrayList<Tarefa>();
        Status statusTarefas;
        Status statusEstoria;
        double percCompleto;
        
        /**
         * Two stories are equal when they have the same NUMOS, whatever their tasks or status.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Estoria) {
                Estoria estoria = (Estoria) obj;
                if (this.numos == estoria.numos) return true;
            }
            return false;
        }
        
        /**
         * Calls equals on each task's status, which relies on buildJson never leaving a task with
         * a null status.
         */
        private boolean contemTarefaComStatus(Status s) {
            for (Tarefa t : tarefas) {
                if (t.status.equals(s)) return true;
            }
            return false;
        }
    }
    
    private class Tarefa {
        Status status;
        String esforco;
        String descricao;
        int numTarefa;
    }
    
    
    public AgileBoardHelper(String timeId, String sprint, JdbcWrapper jdbc) {
        this.timeId = timeId;
        this.sprint = sprint;
        this.jdbc = jdbc;
    }

    public String buildJson() throws Exception {
        
        Time time = new Time(this.timeId);
        // The literal text "null" counts as no sprint; getLastSprint itself returns null when no
        // sprint covers the current time.
        if (this.sprint == null || "null".equals(this.sprint))
            this.sprint = getLastSprint(this.jdbc);
        time.sprint = this.sprint;
        
        NativeSql query = new NativeSql(this.jdbc);
        query.loadSql(getClass(), "queTaskBoard.sql");
        query.setReuseStatements(true);
        
        query.setNamedParameter("TIME", this.timeId);
        query.setNamedParameter("SPRINT", this.sprint);
        
        // Keyed by CODUSU, so a user who appears on many rows gets a single Player, named from the
        // first row seen.
        Map<Integer, Player> playersMap = new HashMap<Integer, Player>();
        ResultSet resultSet = query.executeQuery();
        while(resultSet.next()) {
            int codUsu = resultSet.getInt("CODUSU");
            Player player = playersMap.get(codUsu);
            if (player == null) {
                player = new Player();
                playersMap.put(codUsu, player);
                player.codUsu = codUsu;
                player.nomeUsu = resultSet.getString("NOMEUSU");
            }
            
            Estoria novaEstoria = new Estoria();
            novaEstoria.numos = resultSet.getInt("NUMOS");
            novaEstoria.parceiro = buildNomeParc(resultSet.getString("NOMEPARC"));
            novaEstoria.titulo = resultSet.getString("TITULO");
            // The first letter of STATUSESTORIA picks the status; a letter with no matching Status
            // leaves it null.
            novaEstoria.statusEstoria = Status.get(resultSet.getString("STATUSESTORIA").charAt(0));
            
            Tarefa tarefa = new Tarefa();
            // A missing STATUSTAREFA becomes '\0', which matches no letter, so the status is null
            // here and is set to READY just below.
            tarefa.status = Status.get(resultSet.getString("STATUSTAREFA") != null ? resultSet.getString("STATUSTAREFA").charAt(0) : '\0');
            tarefa.descricao = resultSet.getString("DESCRICAO");
            tarefa.esforco = resultSet.getString("ESFORCO");
            tarefa.numTarefa = resultSet.getInt("NUMTAREFA");
            
            // -- Activity Status IMPEDED tem status READY no task board
            boolean impedida = tarefa.status == Status.IMPEDED;
            if (impedida) {
                tarefa.status = Status.READY;
            } else if (tarefa.status == null) {
                tarefa.status = Status.READY; // -- Caso sem tarefa
            }
            
            // A row joins an existing entry only if that entry has the same NUMOS and already
            // holds a task in the same column. Example: story 5 with one DONE and one READY task
            // ends up as two entries, each with one task.
            Estoria estoria = getEstoria(player.estorias, novaEstoria, tarefa.status);
            if (estoria != null) {
                estoria.tarefas.add(tarefa);
            } else {
                novaEstoria.tarefas.add(tarefa);
                novaEstoria.statusTarefas = tarefa.status;
                player.estorias.add(novaEstoria);
            }
            
            // -- Para retornar codigo correto para impedida
            if (impedida) tarefa.status = Status.IMPEDED;
        }
        
        time.players = playersMap.values();
        
        // -- Calcular o percentual completo
        for (Player p : time.players) {
            // Collects a player's entries by story number, because one story can be split across
            // several column entries.
            Map<Long, ArrayList<Estoria>> est = new HashMap<Long, ArrayList<Estoria>>();
            for (Estoria e : p.estorias) {
                ArrayList<Estoria> estList = est.get(e.numos);
                if (estList == null) {
                    estList = new ArrayList<Estoria>();
                    estList.add(e);
                    est.put(e.numos, estList);
                    continue;
                }
                estList.add(e);
            }
            
            for (List<Estoria> estList : est.values()) {
                // All column entries of the same story get the same percentage, computed over
                // their combined tasks.
                double percCompleto = calcularPercentualCompleto(estList);
                for (Estoria e : estList) e.percCompleto = percCompleto;
            }
        }
        
        Gson gson = new Gson();
        
        return gson.toJson(time);
    }
    
    /**
     * Counts DONE tasks out of all tasks in the given entries. Example: 1 done out of 4 gives
     * 25.0. Every entry is created with at least one task, so total is never zero here.
     */
    private double calcularPercentualCompleto(List<Estoria> ests) {
        double percCompleto = 0.00;
        int total = 0, concluido = 0;
        for (Estoria e : ests) {
            for (Tarefa t : e.tarefas) {
                if (t.status == Status.DONE) concluido++;
                total++;
            }
        }
        
        percCompleto = (concluido * 100.00)/(double)total;
        
        return percCompleto;
    }

    private String buildNomeParc(String nomeParc) {
        // -- Tratamento para retornar nome do cliente com no max 2 palavras
        String newNomeParc = nomeParc;
        if (nomeParc != null) {
            String[] palavras = nomeParc.split(" ");
            // Names with more than two space-separated words keep only the first two, so "Alfa
            // Beta Gama" becomes "Alfa Beta"; consecutive spaces produce empty words that count
            // toward the limit.
            if (palavras.length > 2) {
                newNomeParc = palavras[0] + " " + palavras[1];
            }
        } else {
            newNomeParc = "Sem parceiro";
        }
        
        return newNomeParc;
    }
    
    private String getLastSprint(JdbcWrapper jdbc) throws Exception {
        
        NativeSql querySprint = new NativeSql(jdbc);
        // The current sprint is the one that started on or before now and ends after now; only the
        // first row is used.
        querySprint.appendSql("SELECT NUMSPRINT FROM AD_TCSSPR WHERE DATAINI <= SYSDATE AND DATAFIM > SYSDATE");
        ResultSet rs = querySprint.executeQuery();
        if (rs.next()) return rs.getString("NUMSPRINT");
        
        return null;
    }

    /**
     * Returns the player's entry for the same story number that already holds a task with the
     * given status, or null to start a new column entry.
     */
    private Estoria getEstoria(List<Estoria> estorias, Estoria estoria, Status status) {
        for(Estoria e : estorias) {
            if(e.numos == estoria.numos) {
                if (e.contemTarefaComStatus(status)) return e;
                // A READY task also joins an entry holding an IMPEDED task, because impeded tasks
                // are shown in the READY column.
                if (status.equals(Status.READY) && e.contemTarefaComStatus(Status.IMPEDED)) return e;
            }
        }
        
        return null;
    }
}
