/*
 * Turns a raw message from a store service response into a mapped message that carries a type, by
 * finding the first table entry whose oldMessage occurs inside the incoming text. The table is
 * rebuilt on every lookup, because several entries use the incoming text itself as their
 * newMessage. When no entry matches, an error is registered through SKError and handed to
 * MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.Builder;

/**
 * Holds one mapping: a text fragment to search for, the message to show in its place, and a type
 * label such as "Aviso", "Error" or "AppKeyErro".
 */
public class MapMsgResponseMeldariaStore {

	private String type;
	private String oldMessage;
	private String newMessage;

	/**
	 * Entries are checked in list order and the first one that matches wins, so a more specific
	 * fragment must come before any shorter fragment it contains. Entries built with
	 * newMessage(msg) pass the whole input through unchanged. For example, "Erro: AppKey foi
	 * recusada" yields type "AppKeyErro" and newMessage "Erro: AppKey foi recusada".
	 */
	private static List<MapMsgResponseMeldariaStore> getMappedMessages(String msg) {
		return Arrays.asList(
		/* MESSAGENS DA CHAMADA DE AUTENTICAÇÃO DE USUÁRIO */
		MapMsgResponseMeldariaStore.builder()
				.oldMessage("Username or Password is invalid")
				.newMessage("Usuário/Senha inválido. Verifique e tente novamente.").type("Aviso").build(),

		/* MESSAGENS DA CHAMADA DE PUBLICAR SOLUÇÃO */
		MapMsgResponseMeldariaStore.builder().oldMessage("AppKey foi recusada").newMessage(msg).type("AppKeyErro")
				.build(),

		MapMsgResponseMeldariaStore.builder()
				.oldMessage("Ja existe uma solucao com estes metadados publicada na loja de solucoes")
				.newMessage(
						"Não foi possível realizar a publicação. Já existe uma solução com estes metadados publicada na loja de soluções!")
				.type("Aviso").build(),

		MapMsgResponseMeldariaStore.builder().oldMessage("A extensao e invalidada")
				.newMessage(
						"O arquivo de add-on submetido é inválido. Por favor verifique o arquivo e tente novamente!")
				.type("Aviso").build(),

		MapMsgResponseMeldariaStore.builder().oldMessage("Informe um codigo de extensao que nao possua uma licenca mestre")
				.newMessage(
						"O add-on não foi publicado. Informe um código de licença de add-on que seja do tipo controle por add-on.")
				.type("Error").build(),

		MapMsgResponseMeldariaStore.builder().oldMessage("CodParc da publicacao diferente do codParc na licenca")
				.newMessage(
						"O add-on não foi publicado. O código de licença informado não pertence ao parceiro selecionado no momento da publicação.\r\n"
								+ "\r\n"
								+ "Verifique o código da licença e tente realizar a publicação novamente.")
				.type("Error").build(),

		MapMsgResponseMeldariaStore.builder().oldMessage("Erro ao consultar o Meldaria OM para recuperar o CodLic")
				.newMessage("O add-on não foi publicado. O código de licença informado não existe.\r\n" + "\r\n"
						+ "Informe um código de licença de add-on válido e tente realizar a publicação novamente.")
				.type("Error").build(),

		MapMsgResponseMeldariaStore.builder().oldMessage("O CNPJ ou CPF informado no campo")
				.newMessage(
						"O CNPJ informado no campo \"CNPJ Cliente\", não pertence a nenhum cliente, verifique a informação e tente realizar a publicação novamente.")
				.type("Error").build(),

		MapMsgResponseMeldariaStore.builder().oldMessage("cnpjCpf obrigatorio")
				.newMessage("Para publicar uma solução exclusiva é necessário preencher o campo CNPJ do cliente.")
				.type("Error").build(),

		MapMsgResponseMeldariaStore.builder()
				.oldMessage(
						"Para publicar pacotes é necessário estar logado com um usuário do Meldaria OM que possua vínculo com o Meldaria ID.")
				.newMessage(msg).type("Aviso").build(),

		MapMsgResponseMeldariaStore.builder().oldMessage("Ocorreu um erro ao recuperar os parceiros").newMessage(msg)
				.type("Aviso").build());
	}

	/**
	 * Matching is a case-sensitive substring test, so the fragment may appear anywhere in msg. A
	 * null msg makes contains throw NullPointerException.
	 */
	private static Optional<MapMsgResponseMeldariaStore> getFirstMatchedMessage(String msg) {
		return getMappedMessages(msg).stream().filter(m -> msg.contains(m.getOldMessage())).findFirst();
	}

	/**
	 * On a match, the matching entry is returned as it is.
	 */
	public static MapMsgResponseMeldariaStore validAndReturnMapMsgResponse(String message) throws MGEModelException {
		Optional<MapMsgResponseMeldariaStore> returnMsg = getFirstMatchedMessage(message);	
		 if (! returnMsg.isPresent()) {
			Throwable exception = SKError.registry(TSLevel.ERROR, "CORE_E00832", new Exception("Ocorreu um erro desconhecido"));
			MGEModelException.throwMe(exception);
		}
		return returnMsg.get();
	}

	/**
	 * Lombok generates the static builder() used by the table from this package-private
	 * constructor.
	 */
	@Builder
	MapMsgResponseMeldariaStore(String type, String oldMessage, String newMessage) {
		super();
		this.type = type;
		this.oldMessage = oldMessage;
		this.newMessage = newMessage;
	}

	public String getType() {
		return type;
	}

	public String getOldMessage() {
		return oldMessage;
	}

	public String getNewMessage() {
		return newMessage;
	}

}
