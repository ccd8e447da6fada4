/*
 * Scheduled job that reads twelve password-policy keys from ParametroSistema and turns them into a
 * JSON payload. The payload holds the sas id plus one integer field per key that has a known name,
 * and it is sent with AccountCalls.SavePasswordParameter. After the call the parameter state is
 * set to "N". A null or failed response is then registered through SKError and thrown. Every
 * exception ends up in the catch of onTime, where it is printed.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.evo.account.AccountCalls;
import br.com.meldaria.modelcore.evo.account.AccountConnection;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class SyncParamsAccountJob implements ScheduledAction {

    @Override
    public void onTime(ScheduledActionContext scheduledActionContext) {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            // getPasswordParams opens and closes its own session, apart from the one opened here.
            Collection<DynamicVO> passwordParams = getPasswordParams();

            // When no parameter rows exist, nothing is sent and the state is left as it is.
            if(!passwordParams.isEmpty()) {
                JsonObject accountData = buildParamsData(passwordParams);
                AccountConnection.HttpResponse response = AccountCalls.SavePasswordParameter(accountData);

                // This runs before the response is checked, so the state becomes "N" whether or
                // not the call succeeded.
                AccountHelper.changeParameterState("N");

                if (response == null) {
                    // The registered exception is caught a few lines below in onTime, so it is
                    // printed and never reaches the scheduler.
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07356", new MGEModelException("No foi possvel conectar ao servidor do Northwind Accounts."));
                }
                if (!response.isOk()) {
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07357", new MGEModelException("No foi possvel capturar a parametrizao de senha"));
                }
            }
        } catch (Exception e) {
            System.out.println("[SyncParamsAccountJob] Erro ao executar o job");
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns every ParametroSistema row whose CHAVE is one of the listed keys. If the find
     * throws, the error is printed and null is returned.
     */
    private Collection<DynamicVO> getPasswordParams() {
        JapeSession.SessionHandle hnd = null;
        Collection<DynamicVO> usersDeadline = null;

        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            JapeWrapper jape = JapeFactory.dao("ParametroSistema");

            // Twelve keys are matched. A key with no row simply returns nothing, with no error.
            usersDeadline = jape.find(
                    "CHAVE IN ('LOGMAX','LOGTEMP','LOGBLOQ','LOGAUXENCIA','QTDDIGSEQNOME','TIPDIG1','TIPDIG2'," +
                            "'TIPDIG3','TIPDIG4','QTDMAXREPSEQ','LOGEMAIL','TAMMINSENHA')"
            );

        } catch (Exception e) {
            System.out.println("[SyncParamsAccountJob][getPasswordParams] Erro ao executar o job");
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }

        return usersDeadline;
    }

    /**
     * Builds an object such as {"sas": <id>, <name>: <INTEIRO>, ...}. For example, a row whose
     * CHAVE maps to a name n and whose INTEIRO is 8 adds "n": 8. Rows whose key maps to "" add
     * nothing.
     */
    private JsonObject buildParamsData(Collection<DynamicVO> params) throws Exception {
        JsonArray paramsArray = new JsonArray();
        JsonObject accountsData = new JsonObject();
        String sas = AccountHelper.getSasId();
        String name;

        accountsData.addProperty("sas", sas);

        for (DynamicVO user : params) {
            // The variable is named user, but each element is one parameter row.
            name = AccountHelper.getParameterNameByKey(user.asString("CHAVE"));

            // An empty name means the key has no field in the payload, so that row is skipped.
            if (!name.equals("")){
                accountsData.addProperty(name,user.asInt("INTEIRO"));
            }
        }

        System.out.println(accountsData);
        return accountsData;
    }
}
