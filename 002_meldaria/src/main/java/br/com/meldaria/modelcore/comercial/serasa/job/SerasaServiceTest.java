/*
 * Runs SerasaService.execute with a 14-digit cpfCnpj, so execute picks RELATO; set reads "S" as
 * true for novaConsulta and "N" as false for isReprocessar.
 */
package br.com.meldaria.modelcore.comercial.serasa.job;

public class SerasaServiceTest {
    public static void main(String[] args) throws Exception {
        SerasaService servicoSerasa = new SerasaService();
        // "codparc" still matches because set compares names ignoring case.
        servicoSerasa.set("codparc",0);
        servicoSerasa.set("codProspect",0);
        servicoSerasa.set("nuConsulta","1");
        servicoSerasa.set("novaConsulta","S");
        servicoSerasa.set("isReprocessar","N");
        servicoSerasa.set("cpfCnpj","11222333000181");
        servicoSerasa.execute();
    }

}
