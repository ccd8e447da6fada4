/*
 * Reads a Gmail mailbox with OAuth user credentials, fetches the XML and ZIP attachments of
 * matching inbox messages and hands each one to EmailJobHelpper.processaAnexos. The constructor
 * fixes the client id, secret, refresh token and mailbox, while buscaEmails reads the current
 * access token and application name from its configuration arguments on every call. When an
 * attachment is accepted, its message is asked to drop the UNREAD label, and the returned map
 * reports a count and any messages.
 */
package br.com.meldaria.modelcore.oauth.xml;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.recivers.EmailJobHelpper;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.UserCredentials;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom.Element;

public class GetEmailOAuth {
	
	private String refreshToken;
	private String mail;
	private String cliendId;
	private String clientSecret;
	private String accessToken; 
	private String nomeApi;
	
	public GetEmailOAuth(String refreshToken, String mail, String cliendId, String clientSecret) {
		this.refreshToken =refreshToken;
		this.mail = mail;
		this.cliendId = cliendId;
		this.clientSecret = clientSecret;
	}
	
	/**
	 * The "retorno" entry holds a collection of text messages. The "msgProcessada" entry appears
	 * only after the first accepted attachment and holds the running count as an Integer.
	 */
	public HashMap<String, Object> buscaEmails(Element config, DynamicVO configVO, JapeSession.SessionHandle hnd, List<String> msgErros) throws Exception {

		Collection<String> retorno = new ArrayList<>();
		HashMap<String, Object> retornoHash = new HashMap<String, Object>();
		StringBuilder q = new StringBuilder();
		int msgProcessada = 0;
		
		accessToken = XMLUtils.getAttributeAsString(config, "accessToken");
		nomeApi = configVO.asString("NOMEDAAPI");

		UserCredentials credentials = UserCredentials.newBuilder().setClientId(cliendId).setClientSecret(clientSecret)
				.setAccessToken(AccessToken.newBuilder().setTokenValue(accessToken).build())
				.setRefreshToken(refreshToken).build();

		HttpRequestInitializer requestInitializer = new HttpCredentialsAdapter(credentials);

		Gmail service = new Gmail.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), requestInitializer)
				.setApplicationName(nomeApi).build();

		// These flags are read once from the config and passed unchanged to processaAnexos for
		// every attachment.
		HashMap<String, Boolean> params = new HashMap<String, Boolean>();
		params.put("inseriPortalImportacao", "".equals(XMLUtils.getAttributeAsString(config, "inseriPortalImportacao")));
		params.put("", "".equals(XMLUtils.getAttributeAsString(config, "")));

		try {
			Gmail.Users.Messages.List result = service.users().messages().list(mail);
			q.append("has:attachment in:inbox");
			// A numeric setting of zero limits the search to UNREAD messages. Any other value is
			// appended as a newer_than term, so 3 gives "has:attachment in:inbox newer_than:3" and
			// read messages are included.
			if (XMLUtils.getAttributeAsBigDecimalOrZero(config, "").compareTo(BigDecimal.ZERO) == 0) {
				result.setLabelIds(Arrays.asList("UNREAD"));
			} else {
				q.append(" newer_than:" + XMLUtils.getAttributeAsBigDecimal(config, "") + "");
			}

			result.setQ(q.toString());
			try {
				List<Message> messages = ((ListMessagesResponse) result.execute()).getMessages();
				EmailJobHelpper mailJob = new EmailJobHelpper();
				for (Message msg : messages) {
					String messageId = msg.getId();

					// The list call returns only message ids, so each message is fetched in full
					// to reach its parts.
					Message message = service.users().messages().get(mail, messageId).execute();
					List<MessagePart> parts = message.getPayload().getParts();

					// The suffix match is case-sensitive, so "nota.xml" and "lote.zip" pass but
					// "nota.XML" does not.
					parts = parts.stream().filter(m -> (m.getFilename().endsWith("xml") || m.getFilename().endsWith("zip")))
							.collect(Collectors.toList());

					for (MessagePart part : parts) {
						MessagePartBody messageBody = part.getBody();

						MessagePartBody attachBody = service.users().messages().attachments().get(mail, messageId, messageBody.getAttachmentId()).execute();

						InputStream is = new ByteArrayInputStream(attachBody.decodeData());
						// Each accepted attachment marks the whole message read and adds one to
						// the count, so a message with two accepted attachments counts twice. A
						// failed label change is ignored and still counted.
						if (mailJob.processaAnexos(is, part.getFilename(), messageId, params, hnd)) {
							try {
								ModifyMessageRequest modifyMessage = new ModifyMessageRequest();
								modifyMessage.setRemoveLabelIds(Arrays.asList("UNREAD"));
								service.users().messages().modify(mail, messageId, modifyMessage).execute();
							} catch (Exception e) {

							}
							msgProcessada++;
							retornoHash.put("msgProcessada", msgProcessada);
						}

					}

				}

			} catch (Exception e) {
				// Any exception while listing, fetching or processing ends the call here with that
				// fixed message, even after some attachments were handled; msgProcessada keeps its
				// value.
				e.printStackTrace();
				retornoHash.put("retorno", Arrays.asList("Nenhuma mensagem encontrada"));
				return retornoHash;
			}

		} catch (GoogleJsonResponseException e) {
			// Only failures raised before the inner try reach this catch, because that try catches
			// every Exception. The API message goes both to the caller's msgErros and to the
			// returned list.
			e.getDetails();
			msgErros.add(e.getMessage());
			retorno.add(e.getMessage());
			e.printStackTrace();
		}
		retornoHash.put("retorno", retorno);

		return retornoHash;

	}
	
	
}
