/*
 * Extracts parts of a category string with regex lookarounds: the user before "-:-", the table
 * between "-:-" and a following " -", the instance after "- ", or "" when nothing matches.
 */
package br.com.meldaria.modelcore.helper;

import com.meldaria.util.regex.RegexUtils;

import java.util.List;

public class RegistroModificacoesHelper {

    public RegistroModificacoesHelper() {
    }

    public String getTableName(String nomeCat) {
        List itens = RegexUtils.matcher("(?<=-:-).*(?=\\s-)", nomeCat);
        return itens.size() > 0 ? (String)itens.get(0) : "";
    }

    public String getInstanceName(String nomeCat) {
        List itens = RegexUtils.matcher("(?<=-\\s).*", nomeCat);
        return itens.size() > 0 ? (String)itens.get(0) : "";
    }

    public String getUserName(String nomeCat) {
        List itens = RegexUtils.matcher(".*(?=-:-)", nomeCat);
        return itens.size() > 0 ? (String)itens.get(0) : "";
    }
}
