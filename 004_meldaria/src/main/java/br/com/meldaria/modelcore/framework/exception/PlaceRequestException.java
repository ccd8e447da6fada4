/*
 * Checked exception that carries, besides its message, the PlaceErrorBodyDTO given at
 * construction, readable through getPlaceError.
 */
package br.com.meldaria.modelcore.framework.exception;

import br.com.meldaria.modelcore.framework.dto.PlaceErrorBodyDTO;

public class PlaceRequestException extends Exception{
    private PlaceErrorBodyDTO placeError;
    public PlaceRequestException(String message, PlaceErrorBodyDTO placeError) {
        super(message);
        this.placeError = placeError;
    }


    public PlaceErrorBodyDTO getPlaceError() {
        return placeError;
    }
}
