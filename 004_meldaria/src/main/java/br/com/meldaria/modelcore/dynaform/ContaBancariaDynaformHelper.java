/*
 * Hides a fixed set of bank account (TSICTA) columns on its form, whatever the parameters or
 * entity name.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class ContaBancariaDynaformHelper extends DynaformHelperAdapter {
    public ContaBancariaDynaformHelper() {
    }

    /**
     * Each call builds a new ArrayList holding the same 46 table-qualified column names in this
     * order, so a caller can change the returned list without affecting later calls or other
     * callers.
     */
    public Collection<String> getInvisibleFields() throws Exception {
        Collection<String> fields = new ArrayList();
        fields.add("TSICTA.CARTEIRA");
        fields.add("TSICTA.CONVENIO");
        fields.add("TSICTA.INSTRUCAOI");
        fields.add("TSICTA.INSTRUCAOII");
        fields.add("TSICTA.DIASPROT");
        fields.add("TSICTA.REMBCO");
        fields.add("TSICTA.REMBCOMAX");
        fields.add("TSICTA.ZERARAUT");
        fields.add("TSICTA.CODCTABCOINTREM");
        fields.add("TSICTA.SEQREM");
        fields.add("TSICTA.REMFINAL");
        fields.add("TSICTA.SEQREM2");
        fields.add("TSICTA.REMFINAL2");
        fields.add("TSICTA.EMITEBOLETA");
        fields.add("TSICTA.CTADEFEMIBOL");
        fields.add("TSICTA.IMPBOLETA");
        fields.add("TSICTA.TIPOIMPRESSORA");
        fields.add("TSICTA.MODBOLETA");
        fields.add("TSICTA.VLRMINBOLETA");
        fields.add("TSICTA.CTAMINBOLETA");
        fields.add("TSICTA.TAXA");
        fields.add("TSICTA.CATEGLANCHQ");
        fields.add("TSICTA.MODALIDADE");
        fields.add("TSICTA.SUBRESTMODULO");
        fields.add("TSICTA.MULTIPNOSSONUM");
        fields.add("TSICTA.TIPMULTIPSOMA");
        fields.add("TSICTA.TIPMODNOSSNUM");
        fields.add("TSICTA.RESTOSUBST1");
        fields.add("TSICTA.RESTOSUBST2");
        fields.add("TSICTA.RESTOSUBST3");
        fields.add("TSICTA.DIGITOSUBST1");
        fields.add("TSICTA.DIGITOSUBST2");
        fields.add("TSICTA.DIGITOSUBST3");
        fields.add("TSICTA.NOSSONUMATIVO");
        fields.add("TSICTA.LINHADIGATIVO");
        fields.add("TSICTA.CAMPOLIVRE");
        fields.add("TSICTA.NOSSONUMERO");
        fields.add("TSICTA.CODCTABAIXA");
        fields.add("TSICTA.PJBCHAVE");
        fields.add("TSICTA.PJBCRED");
        fields.add("TSICTA.PJBCONBAIXCRED");
        fields.add("TSICTA.BJBBAIBOLPAG");
        fields.add("TSICTA.CODLANCBAIXABOLRAP");
        fields.add("TSICTA.CODTIPOPERBAIXABOLRAP");
        fields.add("TSICTA.TIPOBOLETO");
        fields.add("TSICTA.LOGOURL");
        return fields;
    }
}
