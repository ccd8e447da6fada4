/*
 * Removes Persistence Logs triggers. It drops each trigger the helper lists as current, then
 * clears the trigger-table entries for the names counted as dropped. A drop that reports failure
 * still counts as dropped if the trigger is no longer found in the database.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.setup;

import br.com.meldaria.modelcore.gateway.persistencelogs.dto.TriggerEntityDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.helper.PersistenceLogsHelper;

import java.util.ArrayList;
import java.util.List;

public class DropTriggersPersistenceLogs implements PersistenceLogsSetup {
	@Override
	public void doSetup() {
		// Dropping has to finish first, because only the names it returns are cleared from the
		// trigger table.
		List<String> droppedTriggers = dropTriggers();
		PersistenceLogsHelper.clearTriggerTable(droppedTriggers);
	}

	private List<String> dropTriggers(){
		List<TriggerEntityDTO> currentTriggers =PersistenceLogsHelper.getCurrentTriggers();
		List<String> droppedTriggers = new ArrayList<>();
		List<String> failedToDrop = new ArrayList<>();

		for(TriggerEntityDTO triggerEntityDTO : currentTriggers){
			if(PersistenceLogsHelper.dropTrigger(triggerEntityDTO.getTriggerName()) == true){
				droppedTriggers.add(triggerEntityDTO.getTriggerName());
			}else {
				failedToDrop.add(triggerEntityDTO.getTriggerName());
			}
		}

		validateFailedDrops(droppedTriggers, failedToDrop);

		return droppedTriggers;
	}

	/**
	 * Re-checks failed drops against the database and moves names no longer present into
	 * droppedTriggers, which the caller then clears.
	 */
	private void validateFailedDrops(List<String> droppedTriggers, List<String> failedToDrop){
		if(failedToDrop.isEmpty()){
			return;
		}

		List<String> triggersOnDb = PersistenceLogsHelper.getTriggersByName(failedToDrop);
		removeTriggersThatExists(failedToDrop, triggersOnDb);
		droppedTriggers.addAll(failedToDrop);
	}

	private void removeTriggersThatExists(List<String> failedToDrop, List<String> triggersOnDb){
		// removeAll takes out every name still on the database, which leaves only triggers that
		// are actually gone.
		failedToDrop.removeAll(triggersOnDb);
	}
}
