/*
 * Sets up Persistence Logs triggers under a static lock. It first makes sure the log tables exist,
 * then goes through each whitelisted instance, finds its table, and either re-enables the trigger
 * already registered in TGLTRG or chooses a trigger name and records it. A failure for one
 * instance is printed and the loop continues, while a failure in validation or in loading the
 * whitelist ends the setup.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.setup;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.TriggerDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.helper.CreateTriggersHelper;
import br.com.meldaria.modelcore.gateway.persistencelogs.helper.PersistenceLogsHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CreateTriggersPersistenceLogs implements PersistenceLogsSetup {
	/**
	 * The lock is static, so doSetup calls on any instances run one at a time.
	 */
	private static final Object lock = new Object();

	@Override
	public void doSetup() {
		synchronized (lock) {
			try {
				// Runs first so that TGLTRG exists before setupTriggers queries it.
				RequiredLogsTablesValidator.validate();

				Set<String> whiteList = PersistenceLogsHelper.getWhiteList();

				for (String instanceName : whiteList) {
					try {
						// TDDINS maps the instance name to its table name; the inner try keeps one
						// instance's failure from stopping the rest.
						String tableName = NativeSql.getString("NOMETAB", "TDDINS", "NOMEINSTANCIA = :NOMEINSTANCIA", new Object[]{instanceName});

						// Instances whose table is not in the database are skipped.
						if (!CreateTriggersHelper.isTableExists(tableName)) {
							continue;
						}

						setupTriggers(tableName, instanceName);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setupTriggers(String tableName, String instanceName) throws Exception {
		String triggerName = NativeSql.getString("NOMETRIGGER", "TGLTRG", "ENTIDADE = :ENTIDADE", new Object[]{instanceName});

		//valida se trigger está desabilitada e habilita ela caso positivo, caso contrario de update
		// na TGLTRG
		if (StringUtils.isNotEmpty(triggerName)) {
			List<TriggerDTO> triggersDTO = CreateTriggersHelper.findTriggerByName(triggerName);
			// The method returns here only when a registered name exists and a trigger by that
			// name is found; an empty name or a missing trigger falls through to buildTriggers.
			if (!triggersDTO.isEmpty()) {
				boolean isTriggerEnabled = CreateTriggersHelper.isTriggerEnabled(triggerName);
				if (isTriggerEnabled) {
					return;
				}
				CreateTriggersHelper.setTriggerEnabled(triggerName, tableName);
				return;
			}
		}

		buildTriggers(tableName, instanceName);
	}

	private void buildTriggers(String tableName, String instanceName) throws Exception {
		String triggerName = CreateTriggersHelper.buildTriggerName(tableName);
		List<TriggerDTO> triggersDTO = CreateTriggersHelper.findTriggerByName(triggerName);

		// If no trigger has the generated name, that name is free and is added to the whitelist
		// table as is.
		if (triggersDTO.isEmpty()) {
			CreateTriggersHelper.insertTriggerToWhitelistTable(tableName, triggerName);
		} else {
			// A trigger already bound to this table is reused under its own name.
			TriggerDTO triggerDto = triggersDTO.stream().filter(trigger -> tableName.equals(trigger.getBoundTable())).findAny().orElse(null);

			if(triggerDto == null) {
				// The name is taken by other tables, so the trigger with the highest sequence
				// number provides the base for a new upgraded name.
				Optional<TriggerDTO> maxTrigger = triggersDTO.stream().max(Comparator.comparing(TriggerDTO::getSequenceNumber));
				if(maxTrigger.isPresent()) {
					triggerName = maxTrigger.get().getUpgradeTriggerName(tableName);
					CreateTriggersHelper.insertTriggerToWhitelistTable(tableName, triggerName);
				}
			}else{
				triggerName = triggerDto.getTriggerName();
			}
		}

		// Every path ends by recording the chosen trigger name against the instance in TGLTRG.
		CreateTriggersHelper.insertTGLTRG(triggerName, instanceName);
	}
}
