/*
 * Builds a JSON task board for one team and sprint. The board rows come from queTaskBoard.sql.
 * Rows are grouped into players by CODUSU, and each player's rows are grouped into story entries.
 * A story can appear as several entries, one per task status column. After grouping, a completion
 * percentage is computed per story number across a player's entries, and the Time tree is
 * serialized with Gson. The inner classes and the Status enum exist only to shape that tree.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.google.gson.Gson;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgileBoardHelper {

    private String timeId;
    private String sprint;
    private JdbcWrapper jdbc;

    public AgileBoardHelper(String timeId, String sprint, JdbcWrapper jdbc) {
        this.timeId = timeId;
        this.sprint = sprint;
        this.jdbc = jdbc;
    }

    public String buildJson() throws Exception {
        Time time = new Time(timeId);
        // A missing sprint, or the literal text "null", is replaced by the sprint whose date range
        // contains the current date. The field is overwritten, so the query parameter below uses
        // the resolved value, which may itself be null.
        if (sprint == null || "null".equals(sprint)) {
            sprint = getLastSprint(jdbc);
        }
        time.sprint = sprint;
        String nomeParc;
        
        NativeSql query = new NativeSql(this.jdbc);
        query.loadSql(getClass(), "queTaskBoard.sql");
        query.setReuseStatements(true);
        query.setNamedParameter("TIME", this.timeId);
        query.setNamedParameter("SPRINT", this.sprint);

        Map<Integer, Player> playersMap = new HashMap<Integer, Player>();
        ResultSet resultSet = query.executeQuery();
        while (resultSet.next()) {
            // Each row is one task. The first row seen for a user code creates the player and
            // takes its name.
            int codUsu = resultSet.getInt("CODUSU");

            Player player = playersMap.get(codUsu);
            if (player == null) {
                player = new Player();

                playersMap.put(codUsu, player);

                player.codUsu = codUsu;
                player.nomeUsu = resultSet.getString("NOMEUSU");
            }

            // A fresh story entry is built for every row but is kept only when no matching entry
            // already exists for this player.
            Estoria novaEstoria = new Estoria();
            novaEstoria.numos = resultSet.getInt("NUMOS");
            nomeParc = resultSet.getString("NOMEPARC");
            novaEstoria.parceiro = this.buildNomeParc(nomeParc);
            novaEstoria.titulo = resultSet.getString("TITULO");
            // The story status is looked up by the first character of STATUSESTORIA. A letter
            // outside the enum gives null.
            novaEstoria.statusEstoria = Status.get(resultSet.getString("STATUSESTORIA").charAt(0));

            Tarefa tarefa = new Tarefa();
            // A null STATUSTAREFA becomes character 0, which matches no Status, so the lookup
            // returns null and is handled just below.
            tarefa.status = Status.get(resultSet.getString("STATUSTAREFA") != null ? resultSet.getString("STATUSTAREFA").charAt(0) : 0);
            tarefa.descricao = resultSet.getString("DESCRICAO");
            tarefa.esforco = resultSet.getString("ESFORCO"); 
            tarefa.numTarefa = resultSet.getInt("NUMTAREFA");
            
            // Impeded tasks are grouped as READY so they share the ready column with ready tasks.
            // Their real status is restored after grouping.
            boolean impedida = tarefa.status == Status.IMPEDED;
            if(impedida) {
                tarefa.status = Status.READY;
            } else if (tarefa.status == null) {
                // Tarefas sem status são tratadas como prontas
                tarefa.status = Status.READY;
            }
            // Tasks join an existing entry of the same story that already holds their status. For
            // tasks R, P, R of story 10, this yields one READY entry with two tasks and one
            // IN_PROGRESS entry.
            Estoria estoria = getEstoria(player.estorias, novaEstoria, tarefa.status);
            if (estoria != null) {
                estoria.tarefas.add(tarefa);
            } else {
                novaEstoria.tarefas.add(tarefa);
                // The entry's column status is the grouping status of the task that created it.
                novaEstoria.statusTarefas = tarefa.status;
                player.estorias.add(novaEstoria);
            }
            // Restoring IMPEDED after grouping is why getEstoria also accepts an entry holding
            // IMPEDED tasks when looking for READY.
            if(impedida) {
                tarefa.status = Status.IMPEDED;
            }
        }

        time.players = playersMap.values();

        // Cálculo do percentual completo por estória por player
        for (Player p : time.players) {
            // Entries are regrouped by story number so the percentage covers every column of a
            // story for this player.
            Map<Long, ArrayList<Estoria>> est = new HashMap<>();
            for (Estoria e : p.estorias) {
                ArrayList<Estoria> estList = est.get(e.numos);
                if (estList == null) {
                    estList = new ArrayList<>();
                    estList.add(e);
                    est.put(e.numos, estList);
                } else {
                    estList.add(e);
                }
            }
            for (List<Estoria> estList : est.values()) {
                double percCompleto = calcularPercentualCompleto(estList);
                for (Estoria e : estList) {
                    e.percCompleto = percCompleto;
                }
            }
        }

        Gson gson = new Gson();        
        return gson.toJson(time);
    }

    /**
     * Computes DONE tasks as a percentage of all tasks in the given entries. For example, 1 done
     * out of 4 gives 25.0. Every entry is created with one task, so the total is at least one
     * here.
     */
    private double calcularPercentualCompleto(List<Estoria> ests) {
        double percCompleto = 0;
        int total = 0;
        int concluido = 0;
        for(Estoria e : ests) {
            for(Tarefa t : e.tarefas) {
                if(t.status == Status.DONE) {
                    concluido++;
                }
                total++;
            }
        }
        percCompleto = (concluido * 100.0) / total;
        return percCompleto;
    }

    /**
     * A name with more than two space-separated words keeps only the first two, so "A B C" becomes
     * "A B". Names of one or two words pass through unchanged, and null becomes "Sem parceiro".
     */
    private String buildNomeParc(String nomeParc) {
        String newNomeParc = nomeParc;
        if (nomeParc != null) {
            String[] palavras = nomeParc.split(" ");
            if (palavras.length > 2) {
                newNomeParc = palavras[0] + " " + palavras[1];
            }
        } else {
            newNomeParc = "Sem parceiro";
        }
        return newNomeParc;
    }

    /**
     * Returns NUMSPRINT from the first sprint whose start is at or before now and whose end is
     * after now, or null when none exists.
     */
    private String getLastSprint(JdbcWrapper jdbc) throws Exception {
        NativeSql querySprint = new NativeSql(jdbc);
        querySprint.appendSql("SELECT NUMSPRINT FROM AD_TCSSPR WHERE DATAINI <= SYSDATE AND DATAFIM > SYSDATE");
        ResultSet rs = querySprint.executeQuery();
        if (rs.next()) {
            return rs.getString("NUMSPRINT");
        }
        return null;
    }

    /**
     * Returns the first entry with the same story number that holds a task of the given status.
     * For READY, an entry holding IMPEDED tasks also qualifies, because those tasks were READY
     * when they were grouped.
     */
    private Estoria getEstoria(List<Estoria> estorias, Estoria estoria, Status status) {
        for (Estoria e : estorias) {
            if (e.numos == estoria.numos) {
                if(e.contemTarefaComStatus(status)) {
                    return e;
                } else if(status.equals(Status.READY) && e.contemTarefaComStatus(Status.IMPEDED)){
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Root of the JSON document. Gson writes these fields under their own names.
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
        @Override
        public boolean equals(Object obj) {
            // Equality depends only on the story number, ignoring status columns and tasks.
            if (obj instanceof Estoria) {
                Estoria estoria = (Estoria) obj;
                if (this.numos == estoria.numos) {
                    return true;
                }
            }
            return false;
        }

        long numos;
        String parceiro;
        String titulo;
        List<Tarefa> tarefas = new ArrayList<Tarefa>();
        /**
         * Status of the column this entry represents, taken from its first task.
         */
        Status statusTarefas;
        Status statusEstoria;
        double percCompleto;

        private boolean contemTarefaComStatus(Status s) {
            for(Tarefa t : tarefas) {
                // Statuses are never null at this point, because null task statuses were replaced
                // with READY before grouping.
                if(t.status.equals(s)) {
                    return true;
                }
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

    private enum Status {
        /**
         * IMPEDED shares code 1 with READY. Because READY is declared first, get(1) always returns
         * READY; the character lookup is what tells the two apart.
         */
        READY(1, 'R'), IN_PROGRESS(2, 'P'), IN_TEST(3, 'T'), DONE(4, 'D'), IMPEDED(1, 'I');

        private int codStatus;
        private char charStatus;
        
        private Status(int codStatus, char charStatus) {
            this.codStatus = codStatus;
            this.charStatus = charStatus;
        }

        public static Status get(int codStatus) {
            for (Status status : Status.values()) {
                if (status.codStatus == codStatus) {
                    return status;
                }
            }
            return null;
        }
        /**
         * Returns the constant with the given letter, or null when no letter matches, including
         * for character 0.
         */
        public static Status get(char charStatus) {
            for (Status status : Status.values()) {
                if (charStatus == status.charStatus) {
                    return status;
                }
            }
            return null;
        }
    }
}
