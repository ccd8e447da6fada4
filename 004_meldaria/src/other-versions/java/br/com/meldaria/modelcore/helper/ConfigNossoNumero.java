/*
 * Package-private holder of three defaulted fields: prefixo, temDigito and tamanho.
 */
package br.com.meldaria.modelcore.helper;

public class ConfigNossoNumero
{
    String prefixo = "";
    boolean temDigito  = false;
    int tamanho = 0;

    ConfigNossoNumero()
    {
    }
}
