/*
 * Scheduled job that saves stamps and decides whether the compliance banner is shown. Each run
 * validates and saves CAB and FIN stamps set to one hour before now, then reads a feature flag.
 * When the flag is off, the banner is turned off. Otherwise a cutoff date from the feature manager
 * is passed to verifyAppkeyBancoDados, which decides whether matching records exist. The result is
 * written to the StatusComplianceRegistros singleton that ComplianceRegistrosHelper.exibeTarja
 * reads, and is broadcast under the setter's name.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.bmv;

import br.com.meldaria.featuremanager.DynamicConfig;
import br.com.meldaria.library.featurelock.FeatureLockBuilder;
import br.com.meldaria.library.featurelock.FeatureLockService;
import br.com.meldaria.modelcore.gateway.sincronizador.controller.StamperRepositoryHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.controller.ValidateStamperHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cranberry.project.SWInstance;
import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

/**
 * Classe para encapsular métodos de verificação e bloqueio de movimentos com
 * base em compliance de registros
 */
public class ComplianceRegistrosJob implements ScheduledAction {

    private static final Logger logger = Logger.getLogger(ComplianceRegistrosJob.class.getName());

    private final StamperRepositoryHelper stamperRepositoryHelper = new StamperRepositoryHelper();

    FeatureLockService featureLockService = FeatureLockBuilder.newFeatureLock().defaultOnError(false).build();

    @Override
    public void onTime(ScheduledActionContext scheduledActionContext) {
        // Both types share this one timestamp, set one hour before now.
        Timestamp time = new Timestamp(Instant.now().minus(1, ChronoUnit.HOURS).toEpochMilli());

        Map<String, Timestamp> lastStampsSent = new HashMap<>();

        lastStampsSent.put("CAB", time);
        lastStampsSent.put("FIN", time);

        // This runs outside the try, so an exception here leaves onTime before anything is saved
        // or the banner is changed.
        ValidateStamperHelper.validate(time);

        try {
            stamperRepositoryHelper.saveAppkeyBancoDeDados(lastStampsSent, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());

            // Verifica se o parâmetro vindo do Feature Manager está ativado
            boolean paramExibeTarja = featureLockService.featureIsActive("exibe_tarja_compliance_registros", "", true, null, null);

            if (!paramExibeTarja) {
                logger.info("Parametro exibe_tarja_compliance_registros desativado. Tarja nao sera exibida.");
                StatusComplianceRegistros.getSingleton().setExibirTarja(false);
                // Sent as the text false under the same key used below, so both paths publish the
                // value in the same format.
                SWInstance.getInstance().broadcast("StatusComplianceRegistros.setExibirTarja", Boolean.toString(false));
                return;
            }

            // Pega a data de corte do Feature Manager
            Timestamp dataCorte = getDataCorte();

            // Verifica se existem registros de 'app.key.banco.dados' considerando a data de corte
            boolean exibirTarja = stamperRepositoryHelper.verifyAppkeyBancoDados(dataCorte);

            logger.log(Level.INFO,
                    exibirTarja
                    ? "Existem registros de 'app.key.banco.dados'. Tarja sera exibida - Data Corte: {0}"
                    : "Nao existem registros de  'app.key.banco.dados'. Tarja nao sera exibida - Data corte: {0}",
                    dataCorte != null ? new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(dataCorte) : "Data corte nula.");

            StatusComplianceRegistros.getSingleton().setExibirTarja(exibirTarja);
            SWInstance.getInstance().broadcast("StatusComplianceRegistros.setExibirTarja", Boolean.toString(exibirTarja));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the config or its data_corte value is missing or empty, or when parsing
     * fails; the value must follow yyyy-MM-dd'T'HH:mm:ss and is read in the JVM's default time
     * zone.
     */
    public Timestamp getDataCorte() {
        DynamicConfig dynamicConfig = null;
        String dataCorte = null;
        Timestamp date = null;

        try {
            dynamicConfig = featureLockService.fetchConfig("data_corte_compliance_registros", "");

            if (dynamicConfig != null) {
                // Obtém o valor da propriedade 'data_corte' do dynamicConfig e converte para String
                dataCorte = dynamicConfig.getPropValue("data_corte").toString();

                if (dataCorte != null && !dataCorte.isEmpty()) {
                    // Converte o valor para Timestamp
                    date = new Timestamp(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(dataCorte).getTime());

                } else {
                    logger.log(Level.INFO, "Valor da data de corte é nulo ou vazia.");
                }
            } else {
                logger.log(Level.INFO, "Objeto dynamicConfig é nulo.");
            }
        } catch (Exception e) {
            // Loga o erro apenas se a data de corte não foi obtida
            if (dataCorte == null) {
                // A warning is logged only when the failure happened before dataCorte was
                // assigned, for example when the data_corte property is null; if a value that is
                // present fails to parse, null is returned without logging.
                logger.log(Level.WARNING, "Erro ao processar a data de corte.", e);
            }
        }

        return date;
    }

}
