/*
 * Unit tests that build a PesquisaInteligenteHelper over two Mockito mocks, a repository and an
 * Elasticsearch service, and check it through the PesquisaInteligenteService interface. Each test
 * stubs only the mock calls its path reaches, calls one service method, and asserts on the
 * returned value or on the thrown exception. The paths covered are the default schedule,
 * configuration validation, the error when no configuration exists, and saving a custom instance.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.when;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class PesquisaInteligenteServiceTest {

	@Mock
	PesquisaInteligenteRepository pesquisaRepository;
	
	@Mock
	ElasticSearchService elasticSearch;
	
	PesquisaInteligenteService service;
	
	@BeforeClass
	public static void oneTimeSetUp() {}
	
	@AfterClass
	public static void oneTimeTearDown() {}

	@Before
	public void setUp() throws Exception {
		// The service is rebuilt before every test from the mocks that the runner has just
		// injected, so stubs from one test never reach another.
		service = new PesquisaInteligenteHelper(pesquisaRepository, elasticSearch);
	}

	@After
	public void tearDown() throws Exception {}

	@Test
	public void obtemCronDefaultQuandoNaoExistePesquisaInteligenteAtiva() throws Exception {
		// A null cron from the repository stands for "no active configuration", and the helper
		// must then fall back to its fixed default expression.
		when(pesquisaRepository.getCronAtivo()).thenReturn(null);
		
		assertEquals("0 * * ? * *", this.service.getScheduleConfig());
	}
	
	@Test
	public void validarConfiguracaoValida() throws Exception {
		// Every connection test returns "OK" whatever protocol, host or port is passed, so only
		// the helper's looping and result mapping are being tested.
		when(elasticSearch.testConnectionAndConfiguration(anyString(), anyString())).thenReturn("OK");
		
		PesquisaInteligente pesquisaParam = new PesquisaInteligente();
		pesquisaParam.setProtocol("http");
		pesquisaParam.setHost("localhost");
		pesquisaParam.setPort("9200");
		pesquisaParam.setCron("0 5 * * ?");
		
		List<PesquisaInteligenteDTO> pesquisas = this.service.validarConfiguracao(pesquisaParam);
		
		assertNotNull(pesquisas);
		// Validation yields exactly one DTO per entry in the helper's defaultEntities array.
		assertEquals(PesquisaInteligenteHelper.defaultEntities.length, pesquisas.size());
		
		for (PesquisaInteligenteDTO pesquisa : pesquisas) {
			assertEquals("OK", pesquisa.getMsg());
		}
	}
	
	@Test(expected = PesquisaInteligenteException.class)
	public void lancaErroAoObterUnidadesDadosQuandoNaoExistePesquisaInteligente() throws Exception {
		// The stub is bound to the argument false, which is the value getAllUnidadeDados is
		// expected to pass; the test then passes only if the exception is thrown.
		when(pesquisaRepository.getPesquisaInteligente(false)).thenReturn(null);
		this.service.getAllUnidadeDados();
	}
	
	@Test
	public void adicionaNovaUnidadeDeDadosComSucesso() throws Exception {
		PesquisaInteligente pesquisa = new PesquisaInteligente();
		pesquisa.setProtocol("http");
		pesquisa.setHost("localhost");
		pesquisa.setPort("9200");
		pesquisa.setCron("0 5 * * ?");
		pesquisa.setCodCfg(BigDecimal.ONE);
		
		Collection<DynamicVO> result = new ArrayList<>();
		List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList = new ArrayList<>();
		
		// This is bound to true, unlike the false lookup in the previous test, so the save path
		// must request the configuration with that flag.
		when(pesquisaRepository.getPesquisaInteligente(true)).thenReturn(pesquisa);
		when(pesquisaRepository.getNomeInstanciaByNuInstancia(any(BigDecimal.class))).thenReturn("instanceName");
		when(pesquisaRepository.salvarInstanciaPesquisaInteligente(any(BigDecimal.class), anyString(), anyBoolean())).thenReturn(BigDecimal.ONE);
		when(pesquisaRepository.buildFiltroAtivo(anyString())).thenReturn(null);
		when(pesquisaRepository.getResultVoList(anyString(), anyString())).thenReturn(result);
		when(pesquisaRepository.getListFieldMetadata(anyString())).thenReturn(fieldMetadataList);
		// A null from getInstancia for any arguments drives the path that ends in the creation
		// message asserted below.
		when(elasticSearch.getInstancia(anyString(), anyString(), anyString())).thenReturn(null);
		
		List<PesquisaInteligenteDTO> pesquisas = this.service.saveCustomInstance(BigDecimal.ONE);
		
		assertNotNull(pesquisas);
		// A single instance number is passed in, so exactly one DTO is expected.
		assertEquals(1, pesquisas.size());
		
		for (PesquisaInteligenteDTO pesquisaDTO : pesquisas) {
			assertEquals("Index criado com sucesso", pesquisaDTO.getMsg());
		}
	}
}
