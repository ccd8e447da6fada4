/*
 * Unit tests for ContaBancariaHelper.montaNossoNum, which turns a sequence number into a formatted
 * nosso número using a pattern and settings read from the account's dynamic VO. Each test fills in
 * the pattern (NOSSONUMERO, where N marks number positions, D a check digit and other characters a
 * fixed prefix), the per-digit multipliers and the mode flags, then checks the exact string
 * returned. The helper and the VO are rebuilt before every test, so properties never carry between
 * test methods, though they do carry across the two blocks of the validation test. The last test
 * expects specific exception messages for invalid configurations.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.internal.CoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ContaBancariaHelperTest {
    @Mock
    EntityFacade facade;
    /**
     * Account key used only by the facade stub in setUp.
     */
    BigDecimal codCtaBcoInt = BigDecimal.ONE;
    /**
     * The helper and the tests share this object: each test sets properties on it after the helper
     * is built, so the results depend on the helper reading them when montaNossoNum is called.
     */
    DynamicVOPojo contaVO;
    ContaBancariaHelper contaHelper;
    @Mock
    private CoreParameter mgeCoreParameter;


    @Before
    public void setUp() throws Exception {
        // Puts the mocked CoreParameter into the static MGECoreParameter holder before the helper
        // is created, so any parameter lookup during a test reaches the mock and gets Mockito's
        // default answers.
        MGECoreParameter.setCoreParameter(mgeCoreParameter);

        contaVO = new DynamicVOPojo();
        // A facade lookup of ContaBancaria with key 1 answers the same contaVO the tests change,
        // so both paths see one object.
        Mockito.when(facade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBcoInt})).thenReturn(contaVO);

        contaHelper = new ContaBancariaHelper(contaVO);
    }


    /**
     * Teste com todos os digitos preenchidos e DigitoVeirificador utilizado
     *
     * @throws Exception
     */
    @Test
    public void calculaNossoNumero12posicoesComDV() throws Exception {
        // Eleven N positions plus one D. The number 1 is padded to eleven digits and the check
        // digit expected for it is 0, which gives twelve characters.
        contaVO.setProperty("NOSSONUMERO", "NNNNNNNNNNND");
        // Eleven multipliers, one per N position; the D position takes none, and the last test
        // shows that the count is checked.
        contaVO.setProperty("MULTIPNOSSONUM", "98765432101");
        contaVO.setProperty("TIPMODNOSSNUM", "O");
        contaVO.setProperty("TIPMULTIPSOMA", "T");
        contaVO.setProperty("SUBRESTMODULO", "S");
        // The three remainder/digit substitution pairs are the same in all five fixed-length
        // tests; the prefix tests leave them unset and still expect a result.
        contaVO.setProperty("RESTOSUBST1", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST1", "0");
        contaVO.setProperty("RESTOSUBST2", BigDecimal.valueOf(1));
        contaVO.setProperty("DIGITOSUBST2", "0");
        contaVO.setProperty("RESTOSUBST3", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST3", "0");

        String nossoNum = contaHelper.montaNossoNum(new BigDecimal(1));
        MatcherAssert.assertThat(nossoNum, Matchers.is("000000000010"));
    }

    /**
     * Teste com todos os digitos preenchidos e Digito Veirificador inexistente
     *
     * @throws Exception
     */
    @Test
    public void calculaNossoNumero12posicoes() throws Exception {
        // With no D in the pattern no check digit is appended, so the output is just the number
        // left-padded with zeros to the twelve N positions.
        contaVO.setProperty("NOSSONUMERO", "NNNNNNNNNNNN");
        contaVO.setProperty("MULTIPNOSSONUM", "212121212121");
        contaVO.setProperty("TIPMODNOSSNUM", "O");
        contaVO.setProperty("TIPMULTIPSOMA", "T");
        contaVO.setProperty("SUBRESTMODULO", "S");
        contaVO.setProperty("RESTOSUBST1", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST1", "0");
        contaVO.setProperty("RESTOSUBST2", BigDecimal.valueOf(1));
        contaVO.setProperty("DIGITOSUBST2", "0");
        contaVO.setProperty("RESTOSUBST3", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST3", "0");

        String nossoNum = contaHelper.montaNossoNum(new BigDecimal(1));
        MatcherAssert.assertThat(nossoNum, Matchers.is("000000000001"));
    }


    /**
     * Numero sugerido X possui 7 posicoes espaço para 8 posicoes
     *
     * @throws Exception
     */
    @Test
    public void calculaNossoNumero8posicoesComDV() throws Exception {
        // Seven N positions and a D: 1 is padded to 0000001 and, with TIPMODNOSSNUM O, the
        // expected check digit is 9.
        contaVO.setProperty("NOSSONUMERO", "NNNNNNND");
        contaVO.setProperty("MULTIPNOSSONUM", "8765432");
        contaVO.setProperty("TIPMODNOSSNUM", "O");
        contaVO.setProperty("TIPMULTIPSOMA", "T");
        contaVO.setProperty("SUBRESTMODULO", "S");
        contaVO.setProperty("RESTOSUBST1", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST1", "0");
        contaVO.setProperty("RESTOSUBST2", BigDecimal.valueOf(1));
        contaVO.setProperty("DIGITOSUBST2", "0");
        contaVO.setProperty("RESTOSUBST3", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST3", "0");

        String nossoNum = contaHelper.montaNossoNum(new BigDecimal(1));
        MatcherAssert.assertThat(nossoNum, Matchers.is("00000019"));
    }


    /**
     * Numero sugerido X possui 7 posicoes espaço para 8 posicoes
     *
     * @throws Exception
     */
    @Test
    public void calculaNossoNumero8posicoesComDV2() throws Exception {
        contaVO.setProperty("NOSSONUMERO", "NNNNNNND");
        contaVO.setProperty("MULTIPNOSSONUM", "8765432");
        contaVO.setProperty("TIPMODNOSSNUM", "O");
        // Differs from the previous test only in TIPMULTIPSOMA; for this input the expected result
        // stays the same.
        contaVO.setProperty("TIPMULTIPSOMA", "D");
        contaVO.setProperty("SUBRESTMODULO", "S");
        contaVO.setProperty("RESTOSUBST1", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST1", "0");
        contaVO.setProperty("RESTOSUBST2", BigDecimal.valueOf(1));
        contaVO.setProperty("DIGITOSUBST2", "0");
        contaVO.setProperty("RESTOSUBST3", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST3", "0");

        String nossoNum = contaHelper.montaNossoNum(new BigDecimal(1));
        MatcherAssert.assertThat(nossoNum, Matchers.is("00000019"));
    }


    /**
     * Numero sugerido X possui 7 posicoes espaço para 8 posicoes
     *
     * @throws Exception
     */
    @Test
    public void calculaNossoNumero8posicoesComDV3() throws Exception {
        contaVO.setProperty("NOSSONUMERO", "NNNNNNND");
        contaVO.setProperty("MULTIPNOSSONUM", "8765432");
        // Changing TIPMODNOSSNUM from O to D changes the expected check digit from 9 to 8 for the
        // same digits and multipliers.
        contaVO.setProperty("TIPMODNOSSNUM", "D");
        contaVO.setProperty("TIPMULTIPSOMA", "D");
        contaVO.setProperty("SUBRESTMODULO", "S");
        contaVO.setProperty("RESTOSUBST1", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST1", "0");
        contaVO.setProperty("RESTOSUBST2", BigDecimal.valueOf(1));
        contaVO.setProperty("DIGITOSUBST2", "0");
        contaVO.setProperty("RESTOSUBST3", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST3", "0");

        String nossoNum = contaHelper.montaNossoNum(new BigDecimal(1));
        MatcherAssert.assertThat(nossoNum, Matchers.is("00000018"));
    }

    /**
     * Numero sugerido X possui 7 posicoes espaço para 8 posicoes
     *
     * @throws Exception
     */
    @Test
    public void calculaNossoNumero8posicoesComDV4() throws Exception {
        contaVO.setProperty("NOSSONUMERO", "NNNNNNND");
        contaVO.setProperty("MULTIPNOSSONUM", "8765432");
        // With TIPMODNOSSNUM D, TIPMULTIPSOMA T gives the same digit as D for this input, which is
        // 8.
        contaVO.setProperty("TIPMODNOSSNUM", "D");
        contaVO.setProperty("TIPMULTIPSOMA", "T");
        contaVO.setProperty("SUBRESTMODULO", "S");
        contaVO.setProperty("RESTOSUBST1", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST1", "0");
        contaVO.setProperty("RESTOSUBST2", BigDecimal.valueOf(1));
        contaVO.setProperty("DIGITOSUBST2", "0");
        contaVO.setProperty("RESTOSUBST3", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST3", "0");

        String nossoNum = contaHelper.montaNossoNum(new BigDecimal(1));
        MatcherAssert.assertThat(nossoNum, Matchers.is("00000018"));
    }


    /**
     * Nosso numero com prefixo fixo e digito verificador
     *
     * @throws Exception
     */
    @Test
    public void calculaNossoNumeroComPrefixoDV() throws Exception {
        // The fixed prefix 123 is copied to the output, and the ten multipliers cover its three
        // digits plus the seven N positions. The result is 123, then 0000001, then check digit 2.
        contaVO.setProperty("NOSSONUMERO", "123NNNNNNND");
        contaVO.setProperty("MULTIPNOSSONUM", "1118765432");
        contaVO.setProperty("TIPMODNOSSNUM", "D");
        contaVO.setProperty("TIPMULTIPSOMA", "T");
        contaVO.setProperty("SUBRESTMODULO", "S");
        contaVO.setProperty("RESTOSUBST1", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST1", "0");
        contaVO.setProperty("RESTOSUBST2", BigDecimal.valueOf(1));
        contaVO.setProperty("DIGITOSUBST2", "0");
        contaVO.setProperty("RESTOSUBST3", BigDecimal.valueOf(0));
        contaVO.setProperty("DIGITOSUBST3", "0");

        String nossoNum = contaHelper.montaNossoNum(new BigDecimal(1));
        MatcherAssert.assertThat(nossoNum, Matchers.is("12300000012"));
    }


    /**
     * Numero sugerido X Não possui espaço para dígitos maior que o nosso numero.
     *
     * @throws Exception
     */
    @Test
    public void calculaNossoNumeroComPrefixoDV2() throws Exception {
        contaVO.setProperty("NOSSONUMERO", "123NNND");
        contaVO.setProperty("MULTIPNOSSONUM", "654321");
        contaVO.setProperty("TIPMODNOSSNUM", "D");
        contaVO.setProperty("TIPMULTIPSOMA", "T");
        contaVO.setProperty("SUBRESTMODULO", "S");

        // 1231231 has seven digits but there are only three N positions. The expected 1232319 is
        // the prefix, the last three digits 231, then check digit 9, so the higher digits are
        // dropped and no error is raised.
        String nossoNum = contaHelper.montaNossoNum(new BigDecimal(1231231));
        MatcherAssert.assertThat(nossoNum, Matchers.is("1232319"));

    }


    /**
     * Nosso numero sem Digito Verificador
     */
    @Test
    public void calculaNossoNumeroComPrefixoSemDV() throws Exception {
        // Prefix plus seven N positions and no D: 456 is padded to 0000456 after 658, and nothing
        // is appended.
        contaVO.setProperty("NOSSONUMERO", "658NNNNNNN");
        contaVO.setProperty("MULTIPNOSSONUM", "1112223334");
        contaVO.setProperty("TIPMODNOSSNUM", "D");
        contaVO.setProperty("TIPMULTIPSOMA", "T");
        contaVO.setProperty("SUBRESTMODULO", "S");

        String nossoNum = contaHelper.montaNossoNum(new BigDecimal(456));
        MatcherAssert.assertThat(nossoNum, Matchers.is("6580000456"));

    }


    /**
     * Configuracoes invalidas de nosso numero devem ser recusadas.
     */
    @Test
    public void validacaoConfigInvalida() throws Exception {
        //Nosso Numero maior que o suportado
        {
            // Pattern with two D positions; montaNossoNum must throw with exactly the message
            // compared below.
            contaVO.setProperty("NOSSONUMERO", "658NNNNNNNDD");
            contaVO.setProperty("MULTIPNOSSONUM", "1112223334");
            contaVO.setProperty("TIPMODNOSSNUM", "D");
            contaVO.setProperty("TIPMULTIPSOMA", "T");
            contaVO.setProperty("SUBRESTMODULO", "S");

            // Stays false if no exception is thrown or if its message differs; the test then fails
            // by throwing the exception built from SKError.registry.
            boolean validou = false;
            try {
                contaHelper.montaNossoNum(new BigDecimal(1));
            } catch (Exception e) {
                validou = e.getMessage().equals("Configura\u00e7\u00e3o do Nosso N\u00famero inv\u00e1lida.");
            }

            if (!validou)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00229", new Exception("A configura\u00e7\u00e3o de nosso numero \"658NNNNNNNDD\" \u00e9 inv\u00e1lida mas o sistema n\u00e3o acusou problema."));
        }

        //Quantidade de digitos != Multiplicadores
        {
            boolean validou = false;
            // Only the pattern and the multipliers are replaced, so the mode flags from the first
            // block stay on contaVO. Ten digit positions (658 plus seven N) against nine
            // multipliers must be rejected with the mismatch message.
            contaVO.setProperty("NOSSONUMERO", "658NNNNNNND");
            contaVO.setProperty("MULTIPNOSSONUM", "111222333");

            try {
                contaHelper.montaNossoNum(new BigDecimal(1));
            } catch (Exception e) {

                validou = e.getMessage().equals("Quantidade de d\u00edgitos do nosso n\u00famero difere da quantidade dos multiplicadores.");
            }
            if (!validou)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00230", new Exception("A quantidade de multiplicadores est\u00e1 menor que a quantidade de digitos e o sistema n\u00e3o acusou erro."));

        }

    }


}
