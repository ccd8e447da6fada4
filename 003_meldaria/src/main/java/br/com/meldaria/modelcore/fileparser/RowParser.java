package br.com.meldaria.modelcore.fileparser;

/**
 * <p>Interface RowParser</p>
 * <p>Define a interface para classes que fazem parser de linhas para n colunas.</p>
 *
 */

public interface RowParser
{
    /**
     * Analisa uma linha em um objeto com pares nome / valor.
     * @param source O texto a ser analisado
     * @return A linha analisada, ou null se este parser não a reconhecer
      */
    public Row parse(String source);
}
