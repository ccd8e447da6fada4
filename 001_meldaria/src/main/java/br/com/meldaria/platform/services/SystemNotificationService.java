/*
 * Creates one AvisoSistema notification record from arguments given by name. set parses each
 * argument into a field. execute then opens a JDBC session and, if asked, turns the description
 * into screen links. It fills a default value object with the fields plus a fixed identifier,
 * type, low importance and the creation time, and creates the entity. Either a user or a group
 * recipient must be set before execute.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistema;
import br.com.meldaria.modelcore.util.AutoLinkProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class SystemNotificationService extends AbstractPlatformService {

	private static final String ENTITY_NAME = "AvisoSistema";
	private static final String IDENTIFIER = "API";
	private static final String TYPE = "P";

	private String title;
	private String description;
	private BigDecimal userCodRecipient;
	private BigDecimal groupCodRecipient;
	private BigDecimal userCodSender;
	private Boolean resolverLinkTelas = false;

	@Override
	public void set(String name, Object value) {
		// Any failure in this block is rethrown as an IllegalStateException registered under
		// CORE_E05510, including the unsupported-name error below and a null titulo or descricao,
		// which fails on toString.
		try {
			if (name.equalsIgnoreCase("titulo")) {
				this.title = value.toString();

			} else if (name.equalsIgnoreCase("resolverLinkTelas")) {
				// Null means false; a value that is not a Boolean fails the cast and ends in the
				// wrapping error.
				this.resolverLinkTelas = value == null ? false : (Boolean) value;

			} else if (name.equalsIgnoreCase("descricao")) {
				this.description = value.toString();

			} else if (name.equalsIgnoreCase("codUsu")) {
				// Conversion goes through toString, so an Integer 15 and the string "15" both
				// become BigDecimal 15.
				this.userCodRecipient = value == null ? null : new BigDecimal(value.toString());

			} else if (name.equalsIgnoreCase("codGrupo")) {
				this.groupCodRecipient = value == null ? null : new BigDecimal(value.toString());

			} else if (name.equalsIgnoreCase("codUsuRemetente")) {
				this.userCodSender = value == null ? null : new BigDecimal(value.toString());

			} else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05511",
                        new IllegalArgumentException("Argumento não suportado por este serviço: " + name));
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05510", new IllegalStateException(e));
		}
	}

	@Override
	public Object execute() throws Exception {
		return this.addNotification();
	}

	private Object addNotification() {
		JdbcWrapper jdbc = null;
		try {
			// This check runs before any session is opened; the error is caught and printed below,
			// so execute returns null instead of throwing.
			if (this.userCodRecipient == null && this.groupCodRecipient == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05512",
                        new IllegalArgumentException("Argumento Cód. usuário ou Cód. grupo deve ser informado!"));
            }
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			// Overwrites the stored description, so the field keeps the processed text after this
			// call.
			if (this.resolverLinkTelas) {
				this.description = AutoLinkProcessor.generateLinks(this.description);
			}

			DynamicVO notificationVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(ENTITY_NAME);
			notificationVO.setProperty("TITULO", this.title);
			notificationVO.setProperty("DESCRICAO", this.description);
			notificationVO.setProperty("IDENTIFICADOR", IDENTIFIER);
			notificationVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.BAIXA.getValue());
			notificationVO.setProperty("CODUSU", this.userCodRecipient);
			// A user recipient takes precedence: with codUsu 7 and codGrupo 3 the record gets
			// CODUSU 7 and CODGRUPO null.
			notificationVO.setProperty("CODGRUPO", this.userCodRecipient != null ? null : this.groupCodRecipient);
			notificationVO.setProperty("TIPO", TYPE);
			notificationVO.setProperty("DHCRIACAO", System.currentTimeMillis());
			notificationVO.setProperty("CODUSUREMETENTE", this.userCodSender);

			EntityFacadeFactory.getDWFFacade().createEntity(ENTITY_NAME, (EntityVO) notificationVO);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// jdbc is still null here when the recipient check failed before the session was
			// obtained.
			JdbcWrapper.closeSession(jdbc);
		}

		return null;
	}
}
