/*
 * Unit tests for the SMTP listener, driven through a mocked PersistenceEvent whose record is a
 * DynamicVOPojo and a mocked DAO. The DAO mock reports an existing record 1 that owns the test
 * sender and is the current default. prepareToUpdate returns a FluidUpdateVOMock, so a demotion
 * writes straight into defaultSmtp, and the tests then inspect that object's flag.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.wrapper.fluid.mock.FluidUpdateVOMock;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.senders.ConfigEmailUtilDAO;

import java.math.BigDecimal;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ServidorSMTPListenerTest {

	private static final String REMETENTE_EMAIL_COM = "user@email.com";
	public final static BigDecimal ID_SMTP_PADRAO = BigDecimal.ONE;
	private static final String SIM = "S";
	/**
	 * Expected encoded forms of the two passwords, compared with what the listener leaves in
	 * SENHA.
	 */
	private static final String SENHA_ORIGINAL_CRIPTO = "UzNuaDRTM2NyM3Q0";
	private static final String SENHA_ORIGINAL = "S3nh4S3cr3t4";
	private static final String NOVA_SENHA = "n0V4S3nha";
	private static final String NOVA_SENHA_CRIPTO = "bjBWNFMzbmhh";

	private static final String SENHA_FIELD = "SENHA";
	private static final String PADRAO_FIELD = "PADRAO";
	private static final String COD_SMTP_FIELD = "CODSMTP";
	private static final String REMETENTE_FIELD = "REMETENTE";


	private ServidorSMTPListener servidorSMTPListener;
	private DynamicVOPojo vo;

	@Mock
	private PersistenceEvent eventMock;

	@Mock
	private ConfigEmailUtilDAO configEmailUtilDAO;

	private DynamicVOPojo defaultSmtp;



	@Before
	public void setUp() throws Exception {

		vo = new DynamicVOPojo();
		Mockito.when(eventMock.getVo()).thenReturn(vo);
		// thenReturn evaluates new ModifingFields(vo) once, so every getModifingFields() call
		// returns the same instance; tests put entries into it to make isModifing true for the
		// listener.
		Mockito.when(eventMock.getModifingFields()).thenReturn(new ModifingFields(vo));

		defaultSmtp = new DynamicVOPojo();
		defaultSmtp.setProperty(COD_SMTP_FIELD, ID_SMTP_PADRAO);
		defaultSmtp.setProperty(PADRAO_FIELD, SIM);

		DynamicVOPojo remetenteExistente = new DynamicVOPojo();
		remetenteExistente.setProperty(COD_SMTP_FIELD, ID_SMTP_PADRAO);
		remetenteExistente.setProperty(REMETENTE_FIELD, REMETENTE_EMAIL_COM);


		// Any other sender, including null, gets Mockito's default null, which the listener reads
		// as no conflict.
		Mockito.when(configEmailUtilDAO.getServidorSmtpByRemetente(REMETENTE_EMAIL_COM)).thenReturn(remetenteExistente);
		Mockito.when(configEmailUtilDAO.getDefaultSmtpAsVo()).thenReturn(defaultSmtp);
		Mockito.when(configEmailUtilDAO.prepareToUpdate(defaultSmtp)).thenReturn(new FluidUpdateVOMock(defaultSmtp));


		servidorSMTPListener = new ServidorSMTPListener(configEmailUtilDAO);
	}




	@Test
	public void beforeInsertTest() throws Exception {
		vo.setProperty(SENHA_FIELD, SENHA_ORIGINAL);

		servidorSMTPListener.beforeInsert(eventMock);

		MatcherAssert.assertThat(vo.asString(SENHA_FIELD), CoreMatchers.is(SENHA_ORIGINAL_CRIPTO));

		vo.setProperty(SENHA_FIELD, NOVA_SENHA);
		servidorSMTPListener.beforeInsert(eventMock);

		MatcherAssert.assertThat(vo.asString(SENHA_FIELD), CoreMatchers.is(NOVA_SENHA_CRIPTO));
		MatcherAssert.assertThat(defaultSmtp.asBoolean(PADRAO_FIELD), CoreMatchers.is(true));
	}




	@Test
	public void inserirServidorPadraoJaCadastrado() throws Exception {
		vo.setProperty(PADRAO_FIELD, SIM);

		servidorSMTPListener.beforeInsert(eventMock);

		MatcherAssert.assertThat(defaultSmtp.asBoolean(PADRAO_FIELD), CoreMatchers.is(false));
		MatcherAssert.assertThat(vo.asBoolean(PADRAO_FIELD), CoreMatchers.is(true));
	}


	@Test
	public void atualizarServidorPadraoJaCadastrado() throws Exception {
		vo.setProperty(COD_SMTP_FIELD, BigDecimal.TEN);
		vo.setProperty(PADRAO_FIELD, SIM);

		servidorSMTPListener.beforeUpdate(eventMock);

		MatcherAssert.assertThat(defaultSmtp.asBoolean(PADRAO_FIELD), CoreMatchers.is(false));
		MatcherAssert.assertThat(vo.asBoolean(PADRAO_FIELD), CoreMatchers.is(true));
	}


	@Test
	public void atualizarServidorPadraoNaoCadastrado() throws Exception {
		Mockito.when(configEmailUtilDAO.getDefaultSmtpAsVo()).thenReturn(null);
		vo.setProperty(COD_SMTP_FIELD, BigDecimal.TEN);
		vo.setProperty(PADRAO_FIELD, SIM);

		servidorSMTPListener.beforeUpdate(eventMock);

		MatcherAssert.assertThat(vo.asBoolean(PADRAO_FIELD), CoreMatchers.is(true));
	}


	@Test
	public void atualizarOServidorPadrao() throws Exception {
		vo.setProperty(COD_SMTP_FIELD, ID_SMTP_PADRAO);
		vo.setProperty(PADRAO_FIELD, SIM);

		servidorSMTPListener.beforeUpdate(eventMock);

		MatcherAssert.assertThat(defaultSmtp.asBoolean(PADRAO_FIELD), CoreMatchers.is(true));
		MatcherAssert.assertThat(vo.asBoolean(PADRAO_FIELD), CoreMatchers.is(true));
	}





	@Test
	public void beforeUpdateSenhaNaoAlteradaTest() throws Exception {
		vo.setProperty(SENHA_FIELD, SENHA_ORIGINAL_CRIPTO);

		servidorSMTPListener.beforeUpdate(eventMock);

		MatcherAssert.assertThat("A senha não foi alterada", vo.asString(SENHA_FIELD), CoreMatchers.is(SENHA_ORIGINAL_CRIPTO));
	}


	@Test
	public void beforeUpdateSenhaAlteradaTest() throws Exception {
		vo.setProperty(SENHA_FIELD, NOVA_SENHA);
		// Registering SENHA with its old and new values makes isModifing report the change.
		eventMock.getModifingFields().put(SENHA_FIELD, new String[] {SENHA_ORIGINAL_CRIPTO, NOVA_SENHA});

		servidorSMTPListener.beforeUpdate(eventMock);

		MatcherAssert.assertThat("A senha foi alterada", vo.asString(SENHA_FIELD), CoreMatchers.is(NOVA_SENHA_CRIPTO));
	}






	@Test(expected = MGEModelException.class)
	public void remetenteRepetidoBeforeInsertTest() throws Exception {

		vo.setProperty(REMETENTE_FIELD, REMETENTE_EMAIL_COM);

		servidorSMTPListener.beforeInsert(eventMock);

	}


	@Test(expected = MGEModelException.class)
	public void remetenteRepetidoAtualizaOutroTest() throws Exception {

		vo.setProperty(COD_SMTP_FIELD, BigDecimal.TEN);
		vo.setProperty(REMETENTE_FIELD, REMETENTE_EMAIL_COM);

		servidorSMTPListener.beforeUpdate(eventMock);

	}


	@Test
	public void remetenteRepetidoAtualizaEleTest() throws Exception {

		vo.setProperty(COD_SMTP_FIELD, BigDecimal.ONE);
		vo.setProperty(REMETENTE_FIELD, REMETENTE_EMAIL_COM);
		vo.setProperty(SENHA_FIELD, NOVA_SENHA);
		eventMock.getModifingFields().put(SENHA_FIELD, new String[] {SENHA_ORIGINAL_CRIPTO, NOVA_SENHA});

		servidorSMTPListener.beforeUpdate(eventMock);

		MatcherAssert.assertThat("A senha foi alterada", vo.asString(SENHA_FIELD), CoreMatchers.is(NOVA_SENHA_CRIPTO));
	}



	@Test
	public void insertSenhaNula() throws Exception {
		vo.setProperty(SENHA_FIELD, null);

		servidorSMTPListener.beforeInsert(eventMock);

		MatcherAssert.assertThat(vo.asString(SENHA_FIELD), CoreMatchers.nullValue());
	}




	@Test
	public void contrutorPadraoTest() {

		servidorSMTPListener = new ServidorSMTPListener();
		MatcherAssert.assertThat(servidorSMTPListener, CoreMatchers.notNullValue());

	}



}
