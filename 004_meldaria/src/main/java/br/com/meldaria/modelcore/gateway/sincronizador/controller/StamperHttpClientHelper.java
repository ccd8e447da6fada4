/*
 * Builds the batch payload for the collector and posts it to the /carimbo endpoint. The batch
 * takes the database UUID registered for the current connection URL and a batch number one above
 * the one stored.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.controller;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gateway.sincronizador.dto.CarimboDto;
import br.com.meldaria.modelcore.gateway.sincronizador.dto.SincronizadorDto;
import br.com.meldaria.modelcore.gateway.sincronizador.error.HttpConectionException;
import br.com.meldaria.modelcore.gateway.sincronizador.helper.ColetorHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.service.ConsoleConnection;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.List;

public class StamperHttpClientHelper {

	public void postStamps(SincronizadorDto sincronizador) throws HttpConectionException {
		String json = ColetorHelper.convertJson(sincronizador);
		ConsoleConnection.HttpResponse response = ConsoleConnection.doPost("/carimbo", json, 1);
		// Only 201 counts as success; any other status raises a registered HttpConectionException
		// carrying the response body.
		if (response.getStatus() != 201)
			throw SKError.registry(TSLevel.ERROR, "CORE_E06663",
					new HttpConectionException("Falha ao enviar dados ao sincronizador (coletor)\n" + response.getResponseBody()));
	}

	public SincronizadorDto buildSincronizadoDto(Integer lote, List<CarimboDto> carimbos) throws MGEModelException {
		// The bank id is the UUID registered for the current connection URL.
		String idBanco = RegistroBaseHelper.get(InspetorUtils.getUrlConexao()).getUUId();
		SincronizadorDto sincronizadorDto = new SincronizadorDto();
		// With a stored lote of 41 the batch is sent as 42, and init later persists 42.
		sincronizadorDto.setLote(lote + 1);
		sincronizadorDto.setBanco(idBanco);
		sincronizadorDto.setCarimbos(carimbos);
		return sincronizadorDto;
	}

}
