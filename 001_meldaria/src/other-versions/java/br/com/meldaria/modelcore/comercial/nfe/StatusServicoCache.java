package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache das execuções de statusServico da Sefaz, por UF e opção de envio. <br>
 * Evita acionar a Sefaz desnecessariamente de tempos em tempos. <br>
 * O tempo de cache, em minutos (máximo 30), vem do parâmetro mge.timeout.cache.status.servico.
 */
public class StatusServicoCache {

        private static StatusServicoCache instance = new StatusServicoCache();

        //Map com uma combinação de UF e tipoExecucao (OpcaoEnvio  tOpcaoEnvio).
        private Map<String, CacheInfo> cachePorUf = new HashMap<String, CacheInfo>();

        private int timeout;

        private StatusServicoCache() { }

        public static StatusServicoCache getInstance() {
                return instance;
        }


        /**
         * Retorna o ultimo status do serviço.
         */
        public synchronized CacheInfo getUltimoStatus(String uf, int opcaoEnvio) {
            // Re-read on every lookup. A missing, failing or non-positive parameter keeps the
            // previous timeout, so caching stays on once enabled.
            initTimeoutParam();
            if (timeout <= 0) {
               return null;
            }
            // Must match buildKey, or updates and lookups miss each other.
            String cacheKey = uf + ":" + Integer.toString(opcaoEnvio);
            CacheInfo cache = cachePorUf.get(cacheKey);
            if (cache != null) {
                long tempo = System.currentTimeMillis() - cache.ultExec;
                //Se já for passou do tempo em cache remove do Map e retorna null.
                if (tempo > timeout) {
                   cachePorUf.remove(cacheKey);
                   return null;
                }
                // The count survives updateCache, since an existing entry is reused. It restarts
                // only after expiry removes the entry.
                cache.hitCount++;
                System.out.println("statusServicoCache hit: " + cache.hitCount);
            } 
            return cache;
        }


        /**
         * Atualiza o Status dos serviços no Cache.
         */
        public synchronized void updateCache(String uf, int opcaoEnvio, int cStat, NFeServiceReturn nfeServiceReturn) {
            // Uses the timeout set by the last getUltimoStatus call. Before the first lookup it is
            // 0, so updates are dropped.
            if (timeout <= 0) {
               return;
            }
            String cacheKey = buildKey(uf, opcaoEnvio);
            CacheInfo cache = cachePorUf.get(cacheKey);
            //Inicializa objeto de cache caso ainda não esteja em memória.
            if (cache == null) {
                cache = new CacheInfo();
                cachePorUf.put(cacheKey, cache);
            }
            cache.cStat    = cStat;
            cache.ultExec  = System.currentTimeMillis();
            cache.nfeServiceReturn = nfeServiceReturn;
        }


        private String buildKey(String uf, int opcaoEnvio) {
            return uf + ":" + Integer.toString(opcaoEnvio);
        }

        private void initTimeoutParam() {
            int timeParam = 0;
            try {
              timeParam = MGECoreParameter.getParameterAsInt("mge.timeout.cache.status.servico");
            } catch(Exception ignored) {}
            if (timeParam > 0) {
               timeParam = Math.min(30, timeParam);
               timeout = timeParam * 60  * 1000;
            }
        }


        static class CacheInfo {
             int cStat;
             long ultExec;
             int hitCount;
             NFeServiceReturn nfeServiceReturn;
        }

}
