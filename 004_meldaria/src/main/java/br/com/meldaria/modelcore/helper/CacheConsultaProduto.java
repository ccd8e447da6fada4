/*
 * Process-wide singleton cache that maps product codes to a small Produto record holding two
 * string attributes. Callers check existeNoCache or getProduto, fill entries with put, and drop
 * one entry or all of them with the invalidation methods. isAtivoCacheMetadataGrade only reports a
 * system parameter; the cache methods do not consult it, so honouring it is the caller's job.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CacheConsultaProduto
{
    private static CacheConsultaProduto consultaProdutoCache;
    /**
     * ConcurrentHashMap rejects null keys and values, so calling any method below with a null
     * code, or put with a null product, throws NullPointerException; a null from getProduto
     * therefore means the code is absent.
     */
    private Map<BigDecimal, Produto> cacheProduto = new ConcurrentHashMap<>();

    public static CacheConsultaProduto getInstance()
    {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock keeps two racing threads from each creating one.
        if (consultaProdutoCache == null)
        {
            synchronized (CacheConsultaProduto.class)
            {
                if (consultaProdutoCache == null)
                {
                    consultaProdutoCache = new CacheConsultaProduto();
                }
            }
        }

        return consultaProdutoCache;
    }

    public boolean isAtivoCacheMetadataGrade() throws Exception
    {
        return MGECoreParameter.getParameterAsBoolean("com.habilita.cache.metadado.prod");
    }

    public static class Produto
    {
        public String usoProd;
        public String tipContest;
    }

    public Produto getProduto(BigDecimal codigoProduto)
    {
        return cacheProduto.get(codigoProduto);
    }

    public boolean existeNoCache(BigDecimal codigoProduto)
    {
        return cacheProduto.containsKey(codigoProduto);
    }

    public void put(BigDecimal codigoProduto, Produto produto)
    {
        cacheProduto.put(codigoProduto, produto);
    }

    public void invalidarProdutoNoCache(BigDecimal codigoProduto)
    {
        cacheProduto.remove(codigoProduto);
    }

    public void invalidarCacheDeProduto()
    {
        cacheProduto.clear();
    }

    @Override
    public String toString()
    {
        ToStringBuilder toString = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        // If reading the parameter fails, the stack trace is printed and the size entry is
        // skipped, because it is appended after the failing call.
        try
        {
            toString.append("isAtivoCacheMetadataGrade", isAtivoCacheMetadataGrade());
            toString.append("sizeCacheProduto", cacheProduto.size());
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return toString.toString();
    }

}
