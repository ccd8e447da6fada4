/*
 * Checks the order in which ConfigEmailUtil.getConfigEMail picks an SMTP configuration by swapping
 * its static DAO for one of two Mockito mocks: one that returns a default-server configuration,
 * and one where that lookup is never stubbed, so Mockito answers null. The DAO is static state
 * shared by every call, so each test first installs its mock with setConfigEmailUtilDAO and only
 * then calls getConfigEMail. The ConfigEMail results are plain mocks, so each assertion compares
 * identity and shows which of the three sources won.
 */
package br.com.meldaria.modelcore.senders;

import static br.com.meldaria.modelcore.senders.ConfigEmailUtil.getConfigEMail;
import static br.com.meldaria.modelcore.senders.ConfigEmailUtil.setConfigEmailUtilDAO;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.mockito.Mockito.when;

import java.math.BigDecimal;

import br.com.meldaria.modelcore.senders.ConfigEmailUtil.ConfigEMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ConfigEmailUtilTest {
    /**
     * Stubs the parameter source, the default server and the codes 1 and 2, so it stands for a
     * setup that has a default server row.
     */
    @Mock
    private ConfigEmailUtilDAO servidorPadraoDefinido;

    /**
     * getConfigEMailFromDefaultSmtpInstance is never stubbed here, so it returns null and lookups
     * fall through to the parameter source.
     */
    @Mock
    private ConfigEmailUtilDAO semServidorPadraoDefinido;

    /**
     * These configuration mocks have no stubbing and serve only as identity markers for the source
     * that was returned.
     */
    @Mock
    private ConfigEmailUtil.ConfigEMail smtpPadrao;

    @Mock
    private ConfigEmailUtil.ConfigEMail smtpParametro;

    @Mock
    private ConfigEmailUtil.ConfigEMail smtpEmpresa1;

    @Mock
    private ConfigEmailUtil.ConfigEMail smtpEmpresa2;

    @Before
    public void setUp() throws Exception {
        when(servidorPadraoDefinido.getConfigEMailFromParameter())
                .thenReturn(smtpParametro);

        when(servidorPadraoDefinido.getConfigEMailFromDefaultSmtpInstance())
                .thenReturn(smtpPadrao);

        // Mockito matches the code with BigDecimal.equals, so only a value equal to BigDecimal.ONE
        // hits this stub; an unstubbed code such as TEN gets null.
        when(servidorPadraoDefinido.getConfigEMailFromSmtpInstance(BigDecimal.ONE))
                .thenReturn(smtpEmpresa1);

        when(servidorPadraoDefinido.getConfigEMailFromSmtpInstance(BigDecimal.valueOf(2L)))
                .thenReturn(smtpEmpresa2);

        when(semServidorPadraoDefinido.getConfigEMailFromParameter())
                .thenReturn(smtpParametro);

        when(semServidorPadraoDefinido.getConfigEMailFromSmtpInstance(BigDecimal.ONE))
                .thenReturn(smtpEmpresa1);

        when(semServidorPadraoDefinido.getConfigEMailFromSmtpInstance(BigDecimal.valueOf(2L)))
                .thenReturn(smtpEmpresa2);
    }

    @Test
    public void semSmtpPadraoTest() {
        // With no code the per-code lookup is skipped, and with no default stubbed the parameter
        // configuration is expected.
        setConfigEmailUtilDAO(semServidorPadraoDefinido);
        ConfigEMail configEMail = getConfigEMail();
        assertThat("não possui servidor smtp padrão", configEMail, equalTo(smtpParametro));
    }

    @Test
    public void smtpPadraoTest() throws Exception {
        setConfigEmailUtilDAO(servidorPadraoDefinido);
        ConfigEMail configEMail = getConfigEMail();
        assertThat("possui servidor smtp padrão", configEMail, equalTo(smtpPadrao));
    }

    @Test
    public void codigoSmtpSmtpPadraoTest() {
        setConfigEmailUtilDAO(servidorPadraoDefinido);
        ConfigEMail configEMail = getConfigEMail(BigDecimal.ONE);
        assertThat("empresa 1", configEMail, equalTo(smtpEmpresa1));

        configEMail = getConfigEMail(BigDecimal.valueOf(2L));
        assertThat("empresa 2", configEMail, equalTo(smtpEmpresa2));

        // Code 10 has no stub, so the per-code lookup yields null and the default server is used
        // instead.
        configEMail = getConfigEMail(BigDecimal.TEN);
        assertThat("empresa não existente, retorna smtp padrão", configEMail, equalTo(smtpPadrao));
    }

    @Test
    public void codigoSmtpSemSmtpPadraoTest() {
        setConfigEmailUtilDAO(semServidorPadraoDefinido);
        ConfigEMail configEMail = getConfigEMail(BigDecimal.ONE);
        assertThat("empresa 1", configEMail, equalTo(smtpEmpresa1));

        configEMail = getConfigEMail(BigDecimal.valueOf(2L));
        assertThat("empresa 2", configEMail, equalTo(smtpEmpresa2));

        // Here both the per-code lookup and the default lookup give null, which leaves the
        // parameter as the last source.
        configEMail = getConfigEMail(BigDecimal.TEN);
        assertThat("não existe empresa, não existe padrão, retorna smtp parametro", configEMail, equalTo(smtpParametro));
    }
}
