/*
 * Plain holder of six public fields, one boolean flag, two strings and three BigDecimal counts,
 * with no behavior and no defaults beyond Java's own.
 */
package br.com.meldaria.modelcore.facades.importacaoxml;

import java.math.BigDecimal;

public class ConfiguracoesAgendamentoProcXML {
    public boolean processarEnqntArq;
    public String excutarDuranteFaturamento;
    public BigDecimal qtdArquivosPorExecucao;
    public BigDecimal intervaloMinutosExecucao;
    public BigDecimal qtdTentativasProc;
    public String filtroPersonalizado;
}
