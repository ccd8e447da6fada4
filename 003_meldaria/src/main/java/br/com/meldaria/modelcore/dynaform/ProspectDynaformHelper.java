/*
 * Tailors the prospect form to the resource it is opened from: setResourceID stores the resource
 * identifier, and both getters read that stored value to decide which TCSPAP fields and which
 * one-to-many tabs to hide. The identifier has to be set before either getter runs. While it is
 * still null, equals on the literal is false and nothing throws, so getInvisibleFields takes its
 * else branch and getInvisibleOneToManyRelations hides nothing.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class ProspectDynaformHelper extends DynaformHelperAdapter {

    private String resourceID = null;

    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        Collection<String> fields = new ArrayList();
        // Both card-proposal resources hide the same five fields. Any other resource, including a
        // null one, takes the else branch and hides the personal and proposal fields instead.
        if ("br.com.meldaria.opcredito.propostacartao".equals(resourceID) || "br.com.meldaria.opcredito.propostacartaoB2B".equals(resourceID)){
            fields.add("TCSPAP.CODVEND");
            fields.add("TCSPAP.TIPPESSOA");
            fields.add("TCSPAP.CODTIPPARC");
            fields.add("TCSPAP.RAZAOSOCIAL");
            fields.add("TCSPAP.IDENTINSCESTAD");
        }
        else {
            //dados de parceiro
            fields.add("TCSPAP.STATUSPROPOSTA");
            fields.add("TCSPAP.DTNASC");
            fields.add("TCSPAP.SEXO");
            fields.add("TCSPAP.CARTEIRATRAB");
            fields.add("TCSPAP.EMISSAORG");
            fields.add("TCSPAP.DATAEMISSAORG");
            fields.add("TCSPAP.RG");
            fields.add("TCSPAP.UFRG");
            fields.add("TCSPAP.NATURALIDADE");
            fields.add("TCSPAP.NOMEMAE");
            fields.add("TCSPAP.NOMEPAI");
            fields.add("TCSPAP.ESTADOCIVIL");
            fields.add("TCSPAP.NOMECONJUGE");
            fields.add("TCSPAP.CELULARCONJUGE");
            fields.add("TCSPAP.ESCOLARIDADE");
            fields.add("TCSPAP.QTDEDEPENDENTES");
            fields.add("TCSPAP.TELCELULAR");
            fields.add("TCSPAP.TIPORESIDENCIA");

            //Dados da proposta
            fields.add("TCSPAP.POSSUICARTAOCREDITO");
            fields.add("TCSPAP.CARTAOCREDITO");
            fields.add("TCSPAP.CODPARCB2B");
            fields.add("TCSPAP.LIMCRED");
            fields.add("TCSPAP.NOMECARTAO");
            fields.add("TCSPAP.PRAZOPAG");
            fields.add("TCSPAP.DIAPAGTO");

        }

        return fields;
    }

    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        Collection<String> abasOcultas = new ArrayList();

        // Unlike getInvisibleFields, only the first card-proposal resource hides the contact and
        // profile tabs here. The B2B resource keeps both tabs visible.
        if ("br.com.meldaria.opcredito.propostacartao".equals(resourceID)){
            abasOcultas.add("ContatoProspect");
            abasOcultas.add("PerfilProspect");
        }

        return abasOcultas;
    }

    @Override
    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }


}
