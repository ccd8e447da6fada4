/*
 * Keeps a process-wide registry of note numbers currently being confirmed, keyed by generated
 * session IDs. registrarSessaoNotas refuses a list that shares any note with an open session, and
 * otherwise stores a copy and returns a new ID. That ID must later be passed to finalizaSessao to
 * release the notes. Both methods lock the same map.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralNotasUtil {

    /**
     * Session ID mapped to the collection of note numbers it holds. Every access synchronizes on
     * this map.
     */
    private static final Map CONFIRMACAOEMANDAMENTO = new HashMap();

    public static final String TIPMOV_COMPRA = "C";
    public static final String INCLUIR_FINANCEIRO = "I";

    public static String registrarSessaoNotas(Collection<BigDecimal> listaNotas) throws Exception{
        if(listaNotas == null){
            throw new Exception("A lista de nota não pode ser nula.");
        }
        synchronized(CONFIRMACAOEMANDAMENTO){
            // Scans every open session and fails on the first note found in both lists. An empty
            // list never conflicts.
            for(Iterator ite = CONFIRMACAOEMANDAMENTO.entrySet().iterator(); ite.hasNext();){
                Collection notasSessao = (Collection) ((Map.Entry) ite.next()).getValue();
                for(Iterator ite2 = notasSessao.iterator(); ite2.hasNext();){
                    BigDecimal nuNota = (BigDecimal) ite2.next();
                    if(listaNotas.contains(nuNota)){
                        throw new Exception(new StringBuilder("A nota ").append(nuNota).append(" já está sendo processada neste momento por outro usuário.").toString());
                    }
                }
            }            
            
            Collection notas = new ArrayList();
            // Stores a copy, so later changes to the caller's collection do not alter the
            // registered notes.
            notas = new ArrayList(listaNotas);
            String id = UIDGenerator.getNextID();
            CONFIRMACAOEMANDAMENTO.put(id, notas);
            return id;
        }
    }
    
    /**
     * Releases a session's notes. An unknown ID leaves the map unchanged.
     */
    public static void finalizaSessao(String id){
        synchronized(CONFIRMACAOEMANDAMENTO){
            CONFIRMACAOEMANDAMENTO.remove(id);
        }
    }

}
