/*
 * Creates a SerasaService and sets its parameters by name, with only nuConsulta given a value; set
 * reads the empty flags as false.
 */
package br.com.meldaria.modelcore.comercial.serasa.job;

public class SerasaJobTest {

    public static void main(String[] args) {
        SerasaService service = new SerasaService();

        service.set("codParc", "");
        service.set("codProspect", "");
        service.set("nuConsulta", "1");
        service.set("novaConsulta", "");
        service.set("isReprocessar", "");
    }

}
