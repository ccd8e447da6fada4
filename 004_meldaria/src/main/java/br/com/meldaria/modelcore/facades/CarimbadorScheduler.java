/*
 * A scheduled job with two phases. The send phase runs only in a homologation-enabled or PROD
 * environment. There, EnvioCarimbadorHelper.init runs when the stamper is enabled; if the stamper
 * is disabled, the job returns at once and skips the validations. In any other environment the
 * send is skipped but the validations still run. The validation phase fetches the implantation
 * date once and passes it to the hash-line and blacklist validations, then runs the
 * production-environment validation. Each step has its own try, so a failure is printed and the
 * next step still runs, and nothing is rethrown to the scheduler.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.BaseHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.controller.BlacklistHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.controller.EnvioCarimbadorHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.controller.PrdEnvironmentGatewayHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.controller.ValidateStamperHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.service.ConsoleConnection;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Collections;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class CarimbadorScheduler implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext ctx) {
		JapeSession.SessionHandle hnd = null;

		try {
			if(MGECoreParameter.getParameterAsBoolean("mge.gateway.stamper.homologacao.enable") ||
					"PROD".equals(AccountHelper.ENVIRONMENT)){
				if(MGECoreParameter.getParameterAsBoolean("mge.gateway.stamper.enable")){
					EnvioCarimbadorHelper envioCarimbadorHelper = new EnvioCarimbadorHelper();
					envioCarimbadorHelper.init();
				} else{
					// Ambiente habilitado com carimbador desligado: encerra sem validar
					return;
				}
			} 
		} catch (Exception e) {
			System.out.println(e.getMessage() + "\n Erro na execucao do job Gateway Coletor");
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

		// The date may be null; it is passed on as is to both validations.
		Timestamp dtImplantacao = getDtImplantacao();
		try {
			ValidateStamperHelper.validate(dtImplantacao);
		} catch (Exception e) {
			System.out.println(e.getMessage() + "\n Erro na execucao da validacao HASHLINHA Gateway");
			e.printStackTrace();
		}
		try {
			BlacklistHelper.validate(dtImplantacao);
		} catch (Exception e) {
			System.out.println(e.getMessage() + "\n Erro na execucao da validacao Blacklist - Gateway");
			e.printStackTrace();
		}
		try {
			PrdEnvironmentGatewayHelper.validate();
		} catch (Exception e) {
			System.out.println(e.getMessage() + "\n Erro na execucao da validacao Ambiente produtivo - Gateway");
			e.printStackTrace();
		}
	}

	/**
	 * Asks the console service for the implantation date of this partner and application type. Any
	 * failure, a non-OK response, a missing field or an unparsable value yields null.
	 */
	private Timestamp getDtImplantacao(){
		LocalDate dtImplantacao = null;
		
		String url = "/bloqueio-movimentos/" + BaseHelper.getCodParc() + "/" + BaseHelper.getTipoAplicacao();

		try {
			ConsoleConnection.HttpResponse response =
                    ConsoleConnection.doGet(url, Collections.emptyList(), 1);

			if (response.isOk()) {
				String dt =
                        response.getJsonBody().getAsJsonObject().get("dataImplantacao").getAsString();
				if (dt != null) {
					// LocalDate.parse accepts only the ISO yyyy-MM-dd form; anything else throws
					// and is caught below.
					dtImplantacao = LocalDate.parse(dt);
				}
			}
		} catch (Exception e) {
			System.err.println("Nao foi possivel capturar dataImplantacao: " + e.getMessage());
		}

		// Converted to midnight at the start of that day in the JVM's default time zone.
		return dtImplantacao != null ? Timestamp.valueOf(dtImplantacao.atStartOfDay()) : null;
	}

}
