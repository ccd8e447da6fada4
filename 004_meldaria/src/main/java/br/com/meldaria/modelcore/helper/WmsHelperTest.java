/*
 * Unit tests for WmsHelper's warehouse-address checks (picking, doca, checkout), lookups by key,
 * FIFO validation, minimum receipt-date calculation and receipt-date processing by period. setUp
 * first installs a mocked CoreParameter as the global core parameter. It then replaces the
 * runner-injected helper and nativeSql with a real WmsHelper built on a NativeSql that wraps the
 * mocked JdbcWrapper. The parameter "wms.validar.regrawms.produto" is stubbed to true by default,
 * and tests that need it off restub it to false. Tests that exercise queries drive the mocked
 * ResultSet through next() and getTimestamp("DTREC") to simulate one row or no row.
 */
package br.com.meldaria.modelcore.helper;

import static com.meldaria.util.TimeUtils.buildData;
import static com.meldaria.util.TimeUtils.clearTime;
import static com.meldaria.util.TimeUtils.dataAddDay;
import static com.meldaria.util.TimeUtils.getMonthStart;
import static com.meldaria.util.TimeUtils.getNow;
import static com.meldaria.util.TimeUtils.toDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.helper.factories.FactoryEnderecoVO;
import br.com.meldaria.modelcore.helper.factories.FactoryProdutoVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.internal.CoreParameter;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class WmsHelperTest {

	@Mock
	private WmsHelper helper;

	@Mock
	private EntityFacade dwfEntityFacade;

	@Mock
	private CoreParameter mgeCoreParameter;

	@Mock
	private NativeSql nativeSql;

	@Mock
	private JdbcWrapper jdbcWrapper;

	@Mock
	private Connection connection;

	@Mock
	private PreparedStatement preparedStatement;

	@Mock
	private ResultSet resultSet;

	@Mock
	private JdbcUtils jdbcUtils;

	private DynamicVOPojo endOrigVO;
	private DynamicVOPojo endDestVO;
	private DynamicVOPojo prodVO;

	private FactoryProdutoVO factoryProdutoVO;
	private FactoryEnderecoVO factoryEnderecoVO;

	private BigDecimal nuInv;
	private BigDecimal codProd;
	private BigDecimal codEnd;

	/**
	 * Key of the core parameter that switches WMS product-rule validation on or off; every stub in
	 * this class uses this exact string.
	 */
	private final String WMSVALREGWMSPRO = "wms.validar.regrawms.produto";
	/**
	 * Today with the time cleared. JUnit creates a new instance for each test, so this is computed
	 * per test. Assertions comparing against it assume the date does not change while the test
	 * runs.
	 */
	private final Timestamp hoje = clearTime(getNow());
	/**
	 * Shared by the doca tests. Because each test gets a fresh instance, it starts empty in every
	 * test.
	 */
	private final Collection<DynamicVO> lista = new ArrayList<>();
	/**
	 * A single space, passed as the control argument to the FIFO and min-date methods.
	 */
	private final String controle = " ";
	private final String endereco = "Teste Endereco";
	/**
	 * Codes for the atualDatRecWms argument of processaDataRecebimento. The tests expect N to give
	 * null, D today, S the week start from getPrimeiroDiaDaSemana and M the month start. Any other
	 * code, such as T, returns the conference date unchanged.
	 */
	private final String NAO_INFORMAR = "N";
	private final String DIARIO = "D";
	private final String SEMANAL = "S";
	private final String MENSAL = "M";

	@Before
	public void setUp() throws Exception {

		// The mock is installed through the static setter before any helper call, so helper code
		// that reads MGECoreParameter sees the stubs set here and in the tests.
		MGECoreParameter.setCoreParameter(mgeCoreParameter);

		// Overwrites the mock that the runner injected with a real NativeSql over the mocked
		// jdbcWrapper. The helper therefore runs its real query path against mocked JDBC objects.
		nativeSql = new NativeSql(jdbcWrapper);
		helper = new WmsHelper(BigDecimal.ZERO, nativeSql, dwfEntityFacade);

		// Default for every test: rule validation enabled. Tests that check the disabled branch
		// restub this to false after setUp.
		when(mgeCoreParameter.getParameterAsBoolean(WMSVALREGWMSPRO)).thenReturn(true);

		// Chains the mocks so the facade hands out the mocked wrapper, and the wrapper hands out
		// the mocked connection.
		when(dwfEntityFacade.getJdbcWrapper()).thenReturn(jdbcWrapper);
		when(jdbcWrapper.getConnection()).thenReturn(connection);

		// Any SQL text yields the same mocked statement, so tests do not depend on the exact query
		// the helper builds.
		when(jdbcWrapper.getPreparedStatementForSearch(Mockito.anyString())).thenReturn(preparedStatement);
		when(nativeSql.executeQuery()).thenReturn(resultSet);

		// The factories receive codProd and codEnd before the assignments below run. On a fresh
		// test instance those fields are still null at this point, so moving the assignments above
		// would change the keys the factories get.
		this.factoryProdutoVO = new FactoryProdutoVO(this.codProd);
		this.factoryEnderecoVO =  new FactoryEnderecoVO(this.codEnd, "Teste Endereco");

		this.nuInv = BigDecimal.ONE;
		this.codProd = BigDecimal.ONE;
		codEnd = BigDecimal.ONE;

	}

	@Test
	public void deveriaRetornarTrueParaEnderecoDePicking() throws Exception {
		// Factory
		this.endOrigVO = this.factoryEnderecoVO.comPicking();

		// Action & Assert
		assertTrue(helper.isPicking(this.endOrigVO));
	}

	@Test
	public void deveriaRetornarFalseParaEnderecoDiferenteDePicking() throws Exception {
		// Factory
		this.endOrigVO = this.factoryEnderecoVO.semPicking();

		// Action & Assert
		assertFalse(helper.isPicking(this.endOrigVO));
	}

	/**
	 * cria() builds an address with no picking flag, and the test expects that missing flag to
	 * count as not picking.
	 */
	@Test
	public void deveriaRetornarFalseParaEnderecoComPickingIgualNull() throws Exception {
		// Factory
		this.endOrigVO = this.factoryEnderecoVO.cria();

		// Action & Assert
		assertFalse(helper.isPicking(this.endOrigVO));
	}

	/**
	 * This isDoca overload takes a collection: a list with one address is expected to give true,
	 * and the empty list in the next test false.
	 */
	@Test
	public void deveriaRetornarTrueParaEnderecoDeDoca() throws Exception {
		// Factory
		this.endOrigVO = this.factoryEnderecoVO.cria();
		lista.add(this.endOrigVO);

		// Action & Assert
		assertTrue(helper.isDoca(lista));
	}
	
	@Test
	public void deveriaRetornarFalseParaEnderecoDiferenteDeDoca() throws Exception {
        // Factory
	    lista.clear();
		
		// Action & Assert
		assertFalse(helper.isDoca(lista));
	}
	
	/**
	 * This isDoca overload takes a BigDecimal code. A null code is expected to return false rather
	 * than throw.
	 */
	@Test
	public void deveriaRetornarFalseParaEnderecoDeDocaNull() throws Exception {
        // Factory
	    codEnd = null;	    
		
		// Action & Assert
		assertFalse(helper.isDoca(codEnd));
	}

	@Test
	public void deveriaRetornarTrueParaEnderecoDeCheckout() throws Exception {
		// Factory
		this.endOrigVO =  this.factoryEnderecoVO.comCheckout();

		// Action & Assert
		assertTrue(helper.isCheckout(this.endOrigVO));
	}

	@Test
	public void deveriaRetornarFalseParaEnderecoDiferenteDeCheckout() throws Exception {
		// Factory
		this.endOrigVO =  this.factoryEnderecoVO.semCheckout();

		// Action & Assert
		assertFalse(helper.isCheckout(this.endOrigVO));
	}

	/**
	 * A null VO must give false rather than an exception.
	 */
	@Test
	public void deveriaRetornarFalseParaEnderecoDeCheckoutNull() throws Exception {
		// Factory
		this.endOrigVO =  null;

		// Action & Assert
		assertFalse(helper.isCheckout(this.endOrigVO));
	}
	
	/**
	 * An address built without the checkout flag is treated like one with the flag unset.
	 */
	@Test
	public void deveriaRetornarFalseParaEnderecoDeCheckoutComFlagNull() throws Exception {
		// Factory
		this.endOrigVO =  this.factoryEnderecoVO.cria();

		// Action & Assert
		assertFalse(helper.isCheckout(this.endOrigVO));
	}

	/**
	 * Expects a non-null VO back for the address key codEnd, which setUp sets to one.
	 */
	@Test
	public void deveriaRetornarUmDynamicVoDeEnderecoArmazenagemPorPkEncontrada() throws Exception {
	    // Factory
	    this.endOrigVO = this.factoryEnderecoVO.cria();
	    
	    // Action
	    when(helper.getEnderecoByPK(codEnd)).thenReturn(this.endOrigVO);
	    
	    // Assert
	    assertNotNull(helper.getEnderecoByPK(codEnd));
	}
	
	/**
	 * Passes for any Exception thrown by the lookup.
	 */
	@Test(expected = Exception.class)
	public void deveriaRetornarExceptionAoBuscarEnderecoPorPkNaoEncontrada() throws Exception {
	    // Action
        when(helper.getEnderecoByPK(codEnd)).thenThrow(new Exception(""));
	    
	    // Assert
	    helper.getEnderecoByPK(codEnd);
	}
	
	/**
	 * A null key is expected to short-circuit to null instead of querying.
	 */
	@Test
    public void deveriaRetornarNullQuandoPkDeEnderecoArmazenamentoInformadaForNull() throws Exception {
	    // Factory
       codEnd = null;
        
        // Assert
        assertNull(helper.getEnderecoByPK(codEnd));
    }

	/**
	 * The test has no assertion, so it passes when the lookup completes without throwing. The
	 * catch rethrows the same exception, so the outcome is the same as without the try.
	 */
	@Test
	public void deveriaRetornarUmDynamicVoDeProdutoPorPkEncontrado() throws Exception {
		try {
		    // Factory
		    this.prodVO = this.factoryProdutoVO.cria();
		    
		    // Action
		    when(helper.getProdutoByPK(codProd)).thenReturn(this.prodVO);
		    
		    // Assert
		    helper.getProdutoByPK(codProd);
		} catch (Exception e) {
            throw e;
        }
	}

	/**
	 * Passes for any Exception raised during the lookup with the product key.
	 */
	@Test(expected = Exception.class)
	public void deveriaRetornarExceptionAoBuscarProdutoPorPkNaoEncontrado() throws Exception {
	    // Action
	    when(helper.getEnderecoByPK(codProd)).thenThrow(new Exception(""));
	    
	    // Assert
	    helper.getEnderecoByPK(codProd);
	}
	
	/**
	 * Despite the null in its name, this test requires an Exception for a null product key.
	 */
	@Test(expected = Exception.class)
    public void deveriaRetornarNullQuandoPkDeProdutoInformadaForNull() throws Exception {
	    try {
	        // Factory
	        codProd = null;
	        
            // Action
	        when(helper.getProdutoByPK(codProd)).thenThrow(new Exception());
	        
	        // Assert
	        helper.getProdutoByPK(codProd);
        } catch (Exception e) {
            throw e;
        }
    }

	/**
	 * This validaFIFO overload takes the two receipt dates directly. The origin is today and the
	 * destination is 30 days earlier, and with a FIFO product the call must throw.
	 */
	@Test(expected = Exception.class)
	public void deveriaRetornarExceptionCasoADtRecDoEstoqueDoEnderecoDeOrigemSejaDiferenteDoDtRecDoEstoqueDoEnderecoDeDestino() throws Exception {
		try {
			// Factory
			this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();

			// Action & Assert
			helper.validaFIFO(this.prodVO, this.hoje, dataAddDay(this.hoje, -30), endereco);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * prodVO and both address VOs are never assigned in this test, so they are null. The call must
	 * still complete with the parameter off.
	 */
	@Test
	public void naoDeveriaRetornarExceptionCasoParametroWMSVALREGWMSPROdesabilitado() throws Exception {
		try {
			// Factory
			when(mgeCoreParameter.getParameterAsBoolean(WMSVALREGWMSPRO)).thenReturn(false);

			// Action & Assert
			helper.validaFIFO(this.prodVO, controle, this.endOrigVO, this.endDestVO);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * With the ORDEM rule and null addresses, validation must complete without throwing.
	 */
	@Test
	public void naoDeveriaRetornarExceptionCasoProdutoTenhaFlagRegraWmsDiferenteDeFIFO() throws Exception {
		try {
			// Factory
			this.prodVO = this.factoryProdutoVO.comRegraWmsOrdem();

			// Action & Assert
			helper.validaFIFO(this.prodVO, controle, this.endOrigVO, this.endDestVO);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * A null origin date with an ORDEM product must not throw. endDestVO is built here but not
	 * passed to the timestamp overload.
	 */
	@Test
	public void naoDeveriaRetornarExceptionCasoEnderecoDeOrigemTenhaDtRecNull() throws Exception {
		try {
		    // Factory
		    Timestamp dtRecOrig = null;
			this.prodVO = this.factoryProdutoVO.comRegraWmsOrdem();
			this.endDestVO = this.factoryEnderecoVO.comDtRec(this.hoje);

			// Action & Assert
			helper.validaFIFO(this.prodVO, dtRecOrig, this.hoje, endereco);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * With a FIFO product, a null destination date must not throw.
	 */
	@Test
	public void naoDeveriaRetornarExceptionCasoEnderecoDeDestinoTenhaDtRecNull() throws Exception {
		try {
		    // Factory
		    Timestamp dtRecDest = null;
			this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();

			// Action & Assert
			helper.validaFIFO(this.prodVO, this.hoje, dtRecDest, endereco);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * With the parameter off, a null result is expected even though prodVO is still null.
	 */
	@Test
	public void deveriaRetornarNullCasoParametroWMSVALREGWMSPROdesabilitadoAoRetornarMenorDtRecPorInventario() throws Exception {
		// Factory
		when(mgeCoreParameter.getParameterAsBoolean(WMSVALREGWMSPRO)).thenReturn(false);
		this.endOrigVO = this.factoryEnderecoVO.comPicking();

		// Action & Assert
		assertNull(helper.getMinDtRecIventario(this.prodVO, controle, this.endOrigVO));
	}

	/**
	 * Here prodVO is null with the parameter on, and the call must throw.
	 */
	@Test(expected = Exception.class)
	public void deveriaRetornarUmaExceptionCasoCodigoDoProdutoInformadoNaoExistaTenhaRegraWMSAoRetornarMenorDtRecPorInventario() throws Exception {
	    // Factory
	    this.endOrigVO = this.factoryEnderecoVO.comPicking();

		// Action & Assert
		try {
		     helper.getMinDtRecIventario(this.prodVO, controle, this.endOrigVO);
		} catch (Exception e) {
	        throw e;
        }
	}

	/**
	 * This overload takes the product code as a BigDecimal. A null code with an empty control must
	 * throw.
	 */
	@Test(expected = Exception.class)
	public void deveriaRetornarUmaExceptionCasoCodigoDoProdutoInformadoSejaNullAoRetornarMenorDtRecPorInventario() throws Exception {
	    // Factory
	    this.endOrigVO = this.factoryEnderecoVO.comPicking();
		
		try {
		    this.codProd = null;
		    
		    // Action & Assert
		    helper.getMinDtRecIventario(codProd, "", this.endOrigVO);
		} catch (Exception e) {
	        throw e;
        }		
	}
	
	public void deveriaRetornarNullCasoProdutoEncontradoTenhaFlagRegraWmsSelecionadoDiferenteDeFIFOAoRetornarMenorDtRecPorInventario() throws Exception {
	    // Factory
	    this.prodVO = this.factoryProdutoVO.comRegraWmsOrdem();
	    this.endOrigVO = this.factoryEnderecoVO.comPicking();
	    
	    // Action & Assert
	    final Timestamp minDtRecIventario = helper.getMinDtRecIventario(prodVO, "", this.endOrigVO);
	    
	    Assert.assertNull(minDtRecIventario);
	}
	
	/**
	 * FIFO product with a picking origin and no ResultSet stubs for next(), so the expected result
	 * is null.
	 */
	@Test
	public void deveriaRetornarNullCasoDtRecEncontradaNoInventarioFosseDiferenteDeNullAoRetornarMenorDtRecPorInventario() throws Exception {
	    // Factory
	    this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
	    this.endOrigVO = this.factoryEnderecoVO.comPicking();
	    
	    // Action & Assert
	    final Timestamp minDtRecIventario = helper.getMinDtRecIventario(prodVO, "", this.endOrigVO);
	    
	    Assert.assertNull(minDtRecIventario);
	}
	
	/**
	 * One row is simulated whose DTREC is menorDataDoEstoque. The picking origin still yields that
	 * date, unlike the unstubbed case above, which expects null.
	 */
	@Test
    public void deveriaRetornarMenorDataPorProdutoEControleCasoTenhaEstoqueDesteProdutoEmOutroEnderecoAoRetornarMenorDtRecPorInventario() throws Exception {
	    // Factory
	    this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
	    // buildData takes day, month and year in that order, as the first argument of 13 shows.
	    final Timestamp menorDataDoEstoque = buildData(13, 3, 2022);
	    Timestamp dtRecInv = null;
	    
	    // Action & Assert
	    when(nativeSql.executeQuery()).thenReturn(resultSet);
	    when(resultSet.next()).thenReturn(true);
        when(resultSet.getTimestamp("DTREC")).thenReturn(menorDataDoEstoque);
        
        this.endOrigVO = this.factoryEnderecoVO.comPicking();

        final Timestamp minDtRecIventario = helper.getMinDtRecIventario(this.prodVO, " ", this.endOrigVO);

        Assert.assertNotNull(minDtRecIventario);
        Assert.assertTrue(minDtRecIventario.equals(menorDataDoEstoque));
    }
	
	/**
	 * No row and a non-picking origin: the result falls back to today, compared by equals with
	 * hoje.
	 */
	@Test
    public void deveriaRetornarDataAtualCasoNaoTenhaEstoqueDesteProdutoEmNenhumEnderecoAoRetornarMenorDtRecPorInventario() throws Exception {
	    // Factory
	    this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
	    Timestamp dtRec = null;
	    
	    // Action & Assert
	    when(nativeSql.executeQuery()).thenReturn(resultSet);
        when(resultSet.next()).thenReturn(false);
        
        this.endOrigVO = this.factoryEnderecoVO.semPicking();
        
        final Timestamp minDtRecIventario = helper.getMinDtRecIventario(this.prodVO, " ", this.endOrigVO);

        Assert.assertTrue(minDtRecIventario.equals(this.hoje));
    }
	
	/**
	 * With the parameter off, getMinDtRec returns null before the null VOs matter.
	 */
	@Test
	public void deveriaRetornarNullCasoParametroWMSVALREGWMSPROdesabilitadoAoRetornarMenorDtRecEntreEnderecos() throws Exception {
		// Factory
		when(mgeCoreParameter.getParameterAsBoolean(WMSVALREGWMSPRO)).thenReturn(false);

		// Action & Assert
		assertNull(helper.getMinDtRec(this.prodVO, controle, this.endOrigVO, this.endDestVO));
	}

	@Test
	public void deveriaRetornarNullCasoProdutoInformadoTenhaFlagRegraWmsDiferenteDeFIFOAoRetornarMenorDtRecEntreEnderecos() throws Exception {
		// Factory
		this.prodVO = this.factoryProdutoVO.comRegraWmsOrdem();

		// Action & Assert
		assertNull(helper.getMinDtRec(this.prodVO, controle, this.endOrigVO, this.endDestVO));
	}

	/**
	 * A picking destination makes the FIFO comparison not apply, so null is expected.
	 */
	@Test
	public void deveriaRetornarNullCasoEnderecoDeDestinoInformadoSejaUmPickingAoRetornarMenorDtRecEntreEnderecos() throws Exception {
		// Factory
		this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
		this.endOrigVO = this.factoryEnderecoVO.semPicking();
		this.endDestVO = this.factoryEnderecoVO.comPicking();

		// Action & Assert
		assertNull(helper.getMinDtRec(this.prodVO, controle, this.endOrigVO, this.endDestVO));
	}

	/**
	 * This getMinDtRec overload takes the two dates. The dates differ only in month, and the
	 * earlier one, dt1, is expected back.
	 */
	@Test
	public void deveriaRetornarMenorDtRecEntreOsEstoquesDosEnderecosInformadosCasoAmbosTenhamDtRecAoRetornarMenorDtRecEntreEnderecos() throws Exception {
		// Factory
		final Timestamp dt1 = buildData(7, 4, 2022);
		final Timestamp dt2 = buildData(7, 5, 2022);
		this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
		this.endDestVO = this.factoryEnderecoVO.semPicking();

		// Action & Assert
		final Timestamp minDtRec = helper.getMinDtRec(this.prodVO, controle, dt1, dt2);

		Assert.assertTrue(minDtRec.equals(dt1));
	}

	/**
	 * When only one date is present, that date is returned. Here the destination date is null, so
	 * dt1 wins.
	 */
	@Test
	public void deveriaRetornarDtRecDoEstoqueDoEnderecoDeOrigemCasoEstoqueDoEnderecoDeDestinoSejaNullAoRetornarMenorDtRecEntreEnderecos() throws Exception {
		// Factory
		final Timestamp dt1 = buildData(7, 4, 2022);
		final Timestamp dt2 = null;
		this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
		this.endDestVO = this.factoryEnderecoVO.semPicking();

		// Action & Assert
		final Timestamp minDtRec = helper.getMinDtRec(this.prodVO, controle, dt1, dt2);

		Assert.assertTrue(minDtRec.equals(dt1));
	}

	/**
	 * The mirror case: with the origin date null, the destination date is returned.
	 */
	@Test
	public void deveriaRetornarDtRecDoEstoqueDoEnderecoDeDestinoCasoEstoqueDoEnderecoDeOrigemSejaNullAoRetornarMenorDtRecEntreEnderecos() throws Exception {
		// Factory
		final Timestamp dt1 = null;
		final Timestamp dt2 = buildData(7, 4, 2022);
		this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
		this.endDestVO = this.factoryEnderecoVO.semPicking();

		// Action & Assert
		final Timestamp minDtRec = helper.getMinDtRec(this.prodVO, controle, dt1, dt2);

		Assert.assertTrue(minDtRec.equals(dt2));
	}

	/**
	 * When both dates are null, the helper falls back to the query. Its single row's DTREC becomes
	 * the result.
	 */
	@Test
	public void deveriaRetornarMenorDtRecEntreOsEstoqueEnderecosEncontradosPorProdutoeControleCasoEstoqueEnderecoOrigemMaisEstoqueEnderecoDestinoSejamNullAoRetornarMenorDtRecEntreEnderecos() throws Exception {
	    // Factory 
	    final Timestamp dt1 = null;
	    final Timestamp dt2 = null;
	    
		final Timestamp dtRetornado = buildData(1, 4, 2022);
		this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
		this.endDestVO = this.factoryEnderecoVO.semPicking();

		// Action & Assert
		when(nativeSql.executeQuery()).thenReturn(resultSet);
		when(resultSet.next()).thenReturn(true);
		when(resultSet.getTimestamp("DTREC")).thenReturn(dtRetornado);

		final Timestamp minDtRec = helper.getMinDtRec(prodVO, controle, dt1, dt2);

		Assert.assertTrue(minDtRec.equals(dtRetornado));
	}

	/**
	 * When both dates are null and the row's DTREC is also null, the result falls back to today.
	 * This means a row with a null date is treated like no date found.
	 */
	@Test
	public void deveriaRetornarDataAtualCasoNaoSejaEncontradoNenhumEstoqueEnderecosPorProdutoeControleEEstoqueEnderecoOrigemMaisEstoqueEnderecoDestinoSejamNullAoRetornarMenorDtRecEntreEnderecos() throws Exception {
	    // Factory
	    final Timestamp dt1 = null;
	    final Timestamp dt2 = null;
	    
		final Timestamp dtRetornado = this.hoje;
		this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
		this.endDestVO = this.factoryEnderecoVO.semPicking();

		when(nativeSql.executeQuery()).thenReturn(resultSet);
		when(resultSet.next()).thenReturn(true);
        when(resultSet.getTimestamp("DTREC")).thenReturn(null);
        
        final Timestamp minDtRec = helper.getMinDtRec(prodVO, controle, dt1, dt2);

		Assert.assertTrue(minDtRec.equals(dtRetornado));
	}

	/**
	 * This test passes only if validaFIFO raises a NullPointerException when the origin is picking
	 * and the destination is not.
	 */
	@Test(expected = NullPointerException.class)
	public void naoDeveriaDarExceptionCasoEnderecoDeOrigemSejaPickingAoValidarFIFO() throws Exception {
		try {
			// Factory
			this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
			this.endOrigVO = this.factoryEnderecoVO.comPicking();
			this.endDestVO = this.factoryEnderecoVO.semPicking();

			// Action & Assert
			helper.validaFIFO(this.prodVO, controle, this.endOrigVO, this.endDestVO);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The opposite arrangement, a non-picking origin with a picking destination, must complete
	 * without any exception.
	 */
	@Test
	public void naoDeveriaDarExceptionCasoEnderecoDeDestinoSejaPickingAoValidarFIFO() throws Exception {
		try {
			// Factory
			this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
			this.endOrigVO = this.factoryEnderecoVO.semPicking();
			this.endDestVO = this.factoryEnderecoVO.comPicking();

			// Action & Assert
			helper.validaFIFO(this.prodVO, controle, this.endOrigVO, this.endDestVO);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * If both addresses are picking, no minimum date applies and null is expected.
	 */
	@Test
	public void deveriaRetornarNullCasoAmbosOsEnderecosSejaPickingAoRetornarMenorDtRecEntreEnderecos() throws Exception {
		// Factory
		this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
		this.endOrigVO = this.factoryEnderecoVO.comPicking();
		this.endDestVO = this.factoryEnderecoVO.comPicking();

		// Action & Assert
		assertNull(helper.getMinDtRec(this.prodVO, controle, this.endOrigVO, this.endDestVO));
	}

	/**
	 * The N code yields null even when a valid date is supplied.
	 */
	@Test
	public void deveriaRetornarNullQuandoAtributoatualDatRecWmsigualNaoUtiliza() {
		// Action
		final Timestamp dtRecCalculada = helper.processaDataRecebimento(hoje, NAO_INFORMAR);

		// Assert
		assertNull(dtRecCalculada);
	}

	/**
	 * A null conference date with code N also yields null.
	 */
	@Test
	public void deveriaRetornarNullQuandoDataConferenciaPassadaForNull() {
		// Factory
		final Timestamp dtConf = null;

		// Action
		final Timestamp dtRecCalculada = helper.processaDataRecebimento(dtConf, NAO_INFORMAR);

		// Assert
		assertNull(dtRecCalculada);
	}

	/**
	 * The D code ignores the supplied date and returns today.
	 */
	@Test
	public void deveriaRetornarDataAtualQuandoAtributoatualDatRecWmsigualDiario() {
		// Factory
		final Timestamp dtConf = buildData(1, 6, 2022);

		// Action
		final Timestamp dtRecCalculada = helper.processaDataRecebimento(dtConf, DIARIO);

		// Assert
		assertEquals(dtRecCalculada, hoje);
	}

	/**
	 * The expected value comes from the helper's own getPrimeiroDiaDaSemana. So the test checks
	 * that the S branch agrees with that method, not that the result is a specific weekday.
	 */
	@Test
	public void deveriaRetornarPrimeiroDomingoAnteriorDataConferenciaQuandoAtributoatualDatRecWmsigualSemanal() throws Exception {
		// Factory
		final Timestamp primeiroDomingoDaSemana = helper.getPrimeiroDiaDaSemana(hoje);

		// Action
		final Timestamp dtRecCalculada = helper.processaDataRecebimento(hoje, SEMANAL);

		// Assert
		assertEquals(dtRecCalculada, primeiroDomingoDaSemana);
	}

	/**
	 * The expected month start wraps getMonthStart of today's epoch milliseconds in a new
	 * Timestamp, so equality relies on both producing the same instant.
	 */
	@Test
	public void deveriaRetornarPrimeiroDiaDoMesQuandoAtributoatualDatRecWmsigualMensal() throws Exception {
		// Factory
		final Timestamp primeiroDiaDoMes = new Timestamp(getMonthStart(hoje.getTime()));

		// Action
		final Timestamp dtRecCalculada = helper.processaDataRecebimento(hoje, MENSAL);

		// Assert
		assertEquals(dtRecCalculada, primeiroDiaDoMes);
	}

	/**
	 * An unlisted code falls through and returns the conference date as given.
	 */
	@Test
	public void deveriaRetornarDataDaConferenciaQuandoatualDatRecWmsdiferenteDasOpcoesDisponiveiseDtConferenciaDiferenteDeNull() throws Exception {
		// Factory
		final String atualDatRecWms = "T";

		// Action
		final Timestamp dtRecCalculada = helper.processaDataRecebimento(hoje, atualDatRecWms);

		// Assert
		assertEquals(dtRecCalculada, hoje);
	}

	/**
	 * With the parameter off, calculaDataRecebimento returns today regardless of the D code and
	 * the supplied date; prodVO is null here.
	 */
	@Test
	public void deveriaRetornarDataAtualCasoParametroWMSVALREGWMSPROdesabilitado() throws Exception {
		// Factory
		final Timestamp dtConf = buildData(1, 6, 2022);
		when(mgeCoreParameter.getParameterAsBoolean(WMSVALREGWMSPRO)).thenReturn(false);

		// Action
		final Timestamp dtRecCalculada = helper.calculaDataRecebimento(this.prodVO, dtConf, DIARIO);

		// Assert
		assertEquals(dtRecCalculada, hoje);
	}

	/**
	 * A non-FIFO rule also yields today and ignores dtConf.
	 */
	@Test
	public void deveriaRetornarDataAtualCasoFlagRegraWmsDoProdutoSejaDiferenteDeFIFO() throws Exception {
		// Factory
		final Timestamp dtConf = buildData(1, 6, 2022);
		this.prodVO = this.factoryProdutoVO.comRegraWmsOrdem();

		// Action
		final Timestamp dtRecCalculada = helper.calculaDataRecebimento(this.prodVO, dtConf, DIARIO);

		// Assert
		assertEquals(dtRecCalculada, hoje);
	}

	/**
	 * A non-FIFO product with a null conference date gives null, not today.
	 */
	@Test
	public void deveriaRetornarNullCasoFlagRegraWmsDoProdutoSejaDiferenteDeFifoMasDataConferenciaIgualNull() throws Exception {
		// Factory
		final Timestamp dtConf = null;
		this.prodVO = this.factoryProdutoVO.comRegraWmsOrdem();

		// Action
		final Timestamp dtRecCalculada = helper.calculaDataRecebimento(this.prodVO, dtConf, SEMANAL);

		// Assert
		assertNull(dtRecCalculada);
	}

	/**
	 * With a FIFO product, a null conference date is replaced by today, and the S code then maps
	 * it to the start of today's week.
	 */
	@Test
	public void deveriaRetornarPrimeiroDomingoAnteriorDataConferenciaCasoFlagRegraWmsDoProdutoSejaDiferenteDeFifoMasDataConferenciaIgualNull() throws Exception {
		// Factory
		final Timestamp primeiroDomingoDaSemana = helper.getPrimeiroDiaDaSemana(hoje);
		final Timestamp dtConf = null;
		this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();

		// Action
		final Timestamp dtRecCalculada = helper.calculaDataRecebimento(this.prodVO, dtConf, SEMANAL);

		// Assert
		assertEquals(dtRecCalculada, primeiroDomingoDaSemana);
	}

	/**
	 * dt2 is parsed with the dd/MM/yyyy pattern. The single simulated row's DTREC must come back
	 * unchanged from the rotating-inventory lookup.
	 */
	@Test
	public void deveriaRetornarDtRecDaMaiorSequenciaListadaDaTabelaTgwivrPeloNumeroDoInventario() throws Exception {
		// Factory
		final Timestamp dt2 = new Timestamp(toDate("01/05/2022", "dd/MM/yyyy"));

		// Action
		when(nativeSql.executeQuery()).thenReturn(resultSet);
		when(resultSet.next()).thenReturn(true);
		when(resultSet.getTimestamp("DTREC")).thenReturn(dt2);

		final Timestamp dtRecMaiorSequencia = helper.getDtRecByInventarioRotativo(nuInv);

		// Assert
		assertEquals(dt2, dtRecMaiorSequencia);
	}

	/**
	 * A row whose DTREC is null yields null.
	 */
	@Test
	public void deveriaRetornarDtRecIgualNullDaMaiorSequenciaListadaDaTabelaTgwivrPeloNumeroDoInventario() throws Exception {
		// Action
		when(nativeSql.executeQuery()).thenReturn(resultSet);
		when(resultSet.next()).thenReturn(true);
		when(resultSet.getTimestamp("DTREC")).thenReturn(null);

		final Timestamp dtRecMaiorSequencia = helper.getDtRecByInventarioRotativo(nuInv);

		// Assert
		assertNull(dtRecMaiorSequencia);
	}

	/**
	 * No row yields null as well, so callers cannot tell an empty result from a null date.
	 */
	@Test
	public void deveriaRetornarNullCasoNaoHajaRetornoDaMaiorSequenciaListadaDaTabelaTgwivrPeloNumeroDoInventario() throws Exception {
		// Action
		when(nativeSql.executeQuery()).thenReturn(resultSet);
		when(resultSet.next()).thenReturn(false);
		final Timestamp dtRecMaiorSequencia = helper.getDtRecByInventarioRotativo(nuInv);

		// Assert
		assertNull(dtRecMaiorSequencia);
	}

	/**
	 * A null origin VO with a picking destination must not throw.
	 */
	@Test
	public void naoDeveriaRetornarExceptionCasoCodEnderecoOrigemFosseInformadoNull() throws Exception {
		try {
		    // Factory
			this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
			this.endOrigVO = null;
			this.endDestVO = this.factoryEnderecoVO.comPicking();

			// Action & Assert
			helper.getMinDtRec(this.prodVO, controle, this.endOrigVO, this.endDestVO);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * A null destination VO with a picking origin must not throw.
	 */
	@Test
    public void naoDeveriaRetornarExceptionCasoCodEnderecoDestinoFosseInformadoNull() throws Exception {
        try {
            // Factory
            this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
            this.endOrigVO = this.factoryEnderecoVO.comPicking();
            this.endDestVO = null;

            // Action & Assert
            helper.getMinDtRec(this.prodVO, controle, this.endOrigVO, this.endDestVO);
        } catch (Exception e) {
            throw e;
        }
    }
	
	/**
	 * Restubbing true repeats the setUp default. A FIFO product with a picking inventory address
	 * must still give null.
	 */
	@Test
	public void deveriaRetornarNullCasoEnderecoDeInvenatioSejaIgualPicking() throws Exception {
	    // Factory
	    when(mgeCoreParameter.getParameterAsBoolean(WMSVALREGWMSPRO)).thenReturn(true);
	    this.prodVO = this.factoryProdutoVO.comRegraWmsFIFO();
        this.endOrigVO = this.factoryEnderecoVO.comPicking();

        // Action & Assert
        assertNull(helper.getMinDtRecIventario(this.prodVO, " ", this.endOrigVO));
	}
}
