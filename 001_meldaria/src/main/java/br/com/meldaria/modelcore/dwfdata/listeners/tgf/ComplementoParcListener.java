/*
 * Keeps delivery data and the SUFRAMA code of a partner complement consistent. On update, a change
 * to any delivery-address field clears the delivery coordinates unless the same update also sets
 * them, so old coordinates never stay attached to a new address. The SUFRAMA code is validated on
 * every insert and on updates that touch it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorSUFRAMA;

public class ComplementoParcListener extends PersistenceEventAdapter {
   public void beforeUpdate(PersistenceEvent event) throws Exception {
      ModifingFields modFields = event.getModifingFields();
      DynamicVO vo = (DynamicVO)event.getVo();
      // Example: an update that changes only CEPENTREGA nulls both LATITUDEENTREGA and
      // LONGITUDEENTREGA; if it also sends a new latitude, that latitude is kept and only the
      // longitude is cleared.
      if (modFields.isModifingAny("NUMENTREGA,CODBAIENTREGA,CODCIDENTREGA,CEPENTREGA,CODENDENTREGA")) {
         if (!modFields.isModifing("LATITUDEENTREGA")) {
            vo.setProperty("LATITUDEENTREGA", null);
         }

         if (!modFields.isModifing("LONGITUDEENTREGA")) {
            vo.setProperty("LONGITUDEENTREGA", null);
         }

         // The listener has altered the row itself, so the modified-field set is flagged for
         // re-evaluation.
         modFields.setReavaliate(true);
      }

      if (modFields.isModifing("CODSUFRAMA")) {
         validateSUFRAMA(vo.asString("CODSUFRAMA"));
      }

   }

   public void beforeInsert(PersistenceEvent event) throws Exception {
      DynamicVO vo = (DynamicVO)event.getVo();
      validateSUFRAMA(vo.asString("CODSUFRAMA"));
   }

   private static void validateSUFRAMA(String inscSuframa) throws PersistenceException {
      // A null or empty code skips every check, which keeps the field optional.
      if (StringUtils.getEmptyAsNull(inscSuframa) != null) {
         // Checks run in a fixed order, length, then numeric, then check digit, each with its own
         // error code; for example "12345678" fails on length and "12345678X" fails as
         // non-numeric. Any nine-digit value fits in an int, so parseInt only fails on non-digit
         // characters.
         if (inscSuframa.length() != 9) {
            throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E04223", new PersistenceException("Código Suframa deve ter 9 caracteres numéricos:" + inscSuframa));
         } else {
            try {
               Integer.parseInt(inscSuframa);
            } catch (NumberFormatException e) {
               throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E04224", new PersistenceException("Código Suframa não pode ter caracteres não numéricos:" + inscSuframa));
            }

            if (!ValidadorSUFRAMA.isValid(inscSuframa)) {
               throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E04225", new PersistenceException("Dígito verificador do Código Suframa está inválido:" + inscSuframa));
            }
         }
      }
   }
}
