package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Sends an e-mail to each address given by queueing it in the outgoing message queue
 * (MSDFilaMensagem), as ProductTrialSPBean queues its e-mails. The text is what the caller got; this
 * class makes none of it.
 */
public class EAS {

	private EAS() {
	}

	/** Result of a send: how many e-mails were queued and why the others were not. */
	public static class REE {
		private int qtd;
		private final Collection<String> msgsErro = new ArrayList<String>();

		public int getQtd() {
			return qtd;
		}

		public Collection<String> getMsgsErro() {
			return msgsErro;
		}
	}

	public static REE send(String assunto, String mensagem, Collection<String> emails) throws Exception {
		REE result = new REE();
		if (emails == null || emails.isEmpty()) {
			result.msgsErro.add("Nenhum destinatário informado.");
			return result;
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		for (String email : emails) {
			if (StringUtils.isEmpty(email) || email.indexOf('@') < 1) {
				result.msgsErro.add("E-mail inválido: " + StringUtils.getNullAsEmpty(email));
				continue;
			}
			try {
				DynamicVO emailVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				emailVO.setProperty("EMAIL", email.trim());
				emailVO.setProperty("ASSUNTO", assunto);
				emailVO.setProperty("MENSAGEM", StringUtils.getNullAsEmpty(mensagem).toCharArray());
				emailVO.setProperty("TIPOENVIO", "E");
				emailVO.setProperty("CODCON", BigDecimal.ZERO);
				emailVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
				emailVO.setProperty("STATUS", "Pendente");
				dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailVO);
				result.qtd++;
			} catch (Exception e) {
				result.msgsErro.add(email + ": " + StringUtils.getNullAsEmpty(e.getMessage()));
			}
		}
		return result;
	}
}
