/*
 * Persistence listener for weighing records, reacting to insert, update and delete of the row in
 * the event VO. After an insert it stamps each weight that is present, passes the weights through
 * getTruncarValores with 0, and calls aplicarPesagem. It then creates one ItensPesagem row per
 * ContratosPortaria row of the record's CODPORT and updates the portaria control. Before an update
 * it refuses to overwrite a stored non-zero TARA or PESOBRUTO unless the session flags zera_tara
 * or zera_peso are set, re-stamps, sets ControlePortaria STATUS, and recomputes PESOLIQ,
 * PESODESCONTO and PESOCORRIGIDO. Before a delete it blocks STATUS "G" or "D" and otherwise
 * detaches the portaria control and LaudoClassificacao rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.commons.xml.Element;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class PesagemListener extends PersistenceEventAdapter {
	/**
	 * Stored in NMBALTARA or NMBALPESBRUTO instead of NOMEBALANCA when PESAGEMMANUAL is "S".
	 */
	private static final String PESAGEM_MANUAL = "Pesagem Manual";

	private static final long serialVersionUID = 1L;
	
	/**
	 * Client event key sent through ServiceContext after every tare or gross weight change in
	 * beforeUpdate, carrying a "mensagem" element.
	 */
	public static final String ATUALIZAR_PADRAO_CLASSIFICACAO_AUTOMATICA = "br.com.meldaria.comercial.atualizar.valores.classificacao.automatica";

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO pesagemVO = (DynamicVO) event.getVo();
		EntityFacade entity = EntityFacadeFactory.getDWFFacade();
		// Session user recorded as CODUSUTARA or CODUSUPB; the cast yields null if the session
		// property is absent.
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		// With no CODPORT, asBigDecimalOrZero makes this query search for CODPORT = 0.
		Collection<DynamicVO> listContratosVO = entity.findByDynamicFinderAsVO(
				new FinderWrapper("ContratosPortaria", "this.CODPORT = ?", new Object[] { pesagemVO.asBigDecimalOrZero("CODPORT") }));

		// Only weights already present at insert get a timestamp, user and scale name; a null TARA
		// leaves DHTARA, CODUSUTARA and NMBALTARA untouched.
		if (pesagemVO.asBigDecimal("TARA") != null) {
			pesagemVO.setProperty("DHTARA", new Timestamp(System.currentTimeMillis()));
			pesagemVO.setProperty("CODUSUTARA", codUsuLogado);
			if ("S".equals(pesagemVO.getProperty("PESAGEMMANUAL"))) {
				pesagemVO.setProperty("NMBALTARA", PESAGEM_MANUAL);
			} else {
				pesagemVO.setProperty("NMBALTARA", pesagemVO.asString("NOMEBALANCA"));
    			}
		}

		if (pesagemVO.asBigDecimal("PESOBRUTO") != null) {
			pesagemVO.setProperty("DHPESOBRUTO", new Timestamp(System.currentTimeMillis()));
			pesagemVO.setProperty("CODUSUPB", codUsuLogado);
			if ("S".equals(pesagemVO.getProperty("PESAGEMMANUAL"))) {
				pesagemVO.setProperty("NMBALPESBRUTO", PESAGEM_MANUAL);
			} else {
				pesagemVO.setProperty("NMBALPESBRUTO", pesagemVO.asString("NOMEBALANCA"));
    			}
		}

		// Each weight is replaced only when non-null, so null weights stay null here instead of
		// becoming zero.
		if(pesagemVO.asBigDecimal("PESOBRUTO") != null)
			pesagemVO.setProperty("PESOBRUTO",
				  ArmazensGeraisHelper.getTruncarValores(pesagemVO.asBigDecimal("PESOBRUTO"),0));

		if(pesagemVO.asBigDecimal("PESOCORRIGIDO") != null)
			pesagemVO.setProperty("PESOCORRIGIDO",
				  ArmazensGeraisHelper.getTruncarValores(pesagemVO.asBigDecimal("PESOCORRIGIDO"),0));

		if(pesagemVO.asBigDecimal("PESODESCONTO") != null)
			pesagemVO.setProperty("PESODESCONTO",
				  ArmazensGeraisHelper.getTruncarValores(pesagemVO.asBigDecimal("PESODESCONTO"),0));

		if(pesagemVO.asBigDecimal("PESOLIQ") != null)
			pesagemVO.setProperty("PESOLIQ",
				  ArmazensGeraisHelper.getTruncarValores(pesagemVO.asBigDecimal("PESOLIQ"),0));

		if(pesagemVO.asBigDecimal("TARA") != null)
			pesagemVO.setProperty("TARA",
				  ArmazensGeraisHelper.getTruncarValores(pesagemVO.asBigDecimal("TARA"),0));

		ArmazensGeraisHelper.aplicarPesagem(pesagemVO.asBigDecimal("NUNOTA"));

		// One ItensPesagem row is created per contract row found above, copying its values and
		// linking it by NUMPESAGEM.
		if (listContratosVO != null && !listContratosVO.isEmpty()) {
			for (DynamicVO contratoVO: listContratosVO) {
				DynamicVO contratoArmazenagemGeralVO = (DynamicVO) contratoVO.getProperty("ContratoArmazenagemGeral");
				DynamicVO itensPesagemVO = (DynamicVO) entity.getDefaultValueObjectInstance("ItensPesagem");

				itensPesagemVO.setProperty("NUMPESAGEM", pesagemVO.asBigDecimal("NUMPESAGEM"));
				itensPesagemVO.setProperty("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
				itensPesagemVO.setProperty("NUMPROD", contratoVO.asBigDecimal("NUMPROD"));
				itensPesagemVO.setProperty("PESONF", contratoVO.asBigDecimal("PESONF"));
				itensPesagemVO.setProperty("VALUNIT", contratoVO.asBigDecimal("VALUNIT"));
				itensPesagemVO.setProperty("VALTOTAL", contratoVO.asBigDecimal("VALTOTAL"));
				// CODPARC comes from the linked ContratoArmazenagemGeral, not from the portaria
				// contract row itself.
				itensPesagemVO.setProperty("CODPARC", contratoArmazenagemGeralVO.asBigDecimal("CODPARC"));
				itensPesagemVO.setProperty("CODPROC", contratoVO.asBigDecimal("CODPROC"));
				itensPesagemVO.setProperty("CHAVENFE", contratoVO.asString("CHAVENFE"));
				itensPesagemVO.setProperty("NUMNOTATRANS", contratoVO.asBigDecimal("NUMNOTATRANS"));

				// CODPROD is overwritten on each iteration, so the item ends with the product of
				// the last entry; a null or empty collection leaves the default-instance value.
				Collection<DynamicVO> listPrecoVO = (Collection<DynamicVO>) contratoArmazenagemGeralVO.getProperty("ProdutoServicoContrato2");

				if (listPrecoVO != null) {
					for (DynamicVO prodServContratoVO: listPrecoVO) {
						DynamicVO voProdutos = (DynamicVO) prodServContratoVO.getProperty("Produto");
						itensPesagemVO.setProperty("CODPROD", voProdutos.asBigDecimal("CODPROD"));
					}
				}
				entity.createEntity("ItensPesagem", (EntityVO) itensPesagemVO);
			}
		}

		// The test passes for zero as well as positive values, so the call also runs when CODPORT
		// is absent and read as 0.
		if (BigDecimalUtil.ZERO_VALUE.compareTo(pesagemVO.asBigDecimalOrZero("CODPORT")) <= 0) {
			ArmazensGeraisHelper.atualizarControlePortaria(pesagemVO.asBigDecimalOrZero("CODPORT"), "P", pesagemVO.asBigDecimalOrZero("NUMPESAGEM"));
    		}
    	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		boolean isModificado = false;
		// Stays zero unless a classification report is found, and that zero is then written to
		// PESODESCONTO in the recalculation below.
		BigDecimal pesoDesc = BigDecimalUtil.ZERO_VALUE;
		BigDecimal nunLaudo = BigDecimalUtil.ZERO_VALUE;

		ModifingFields mod = event.getModifingFields();
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		// A missing session flag counts as false.
		Boolean isZeraPeso = (Boolean) JapeSessionContext.getProperty("zera_peso")==null?false:(Boolean) JapeSessionContext.getProperty("zera_peso");
		Boolean isZeraTara = (Boolean) JapeSessionContext.getProperty("zera_tara")==null?false:(Boolean) JapeSessionContext.getProperty("zera_tara");

		// Example: a stored TARA of 12000 changed without zera_tara raises CORE_E07640, while a
		// stored null or 0 lets the change through. Because of the else-if chain, the tare block
		// below runs only when neither guard threw.
		if (mod.isModifing("TARA") && BigDecimal.ZERO.compareTo(oldVO.asBigDecimalOrZero("TARA")) != 0
				&& !isZeraTara) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07640",
					new Exception("A Tara já está informada para este Ticket."));
		} else if (mod.isModifing("PESOBRUTO") && BigDecimal.ZERO.compareTo(oldVO.asBigDecimalOrZero("PESOBRUTO")) != 0
				&& !isZeraPeso) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07641",
					new Exception("O Peso Bruto já está informado para este Ticket."));
		} else if (mod.isModifing("TARA")) {

			// Clearing skips the timestamp and user stamp; with manual weighing NMBALTARA is then
			// left as it was, while a non-manual record still copies NOMEBALANCA.
			if (isZeraTara) {
				newVO.setProperty("TARA", null);
			} else {
				newVO.setProperty("TARA",
						ArmazensGeraisHelper.getTruncarValores(newVO.asBigDecimal("TARA"), 0));

				newVO.setProperty("DHTARA", new Timestamp(System.currentTimeMillis()));
				newVO.setProperty("CODUSUTARA", codUsuLogado);
			}

			if ("S".equals(newVO.getProperty("PESAGEMMANUAL"))) {
				if (!isZeraTara) {
					newVO.setProperty("NMBALTARA", PESAGEM_MANUAL);
				}
			} else {
				newVO.setProperty("NMBALTARA", newVO.asString("NOMEBALANCA"));
			}

			// For TIPO "3" the portaria control rows get "I", otherwise "R"; the gross weight
			// block further down uses the opposite mapping.
			if (newVO.asBigDecimalOrZero("CODPORT").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
				Collection<PersistentLocalEntity> buscaIteEntity = EntityFacadeFactory.getDWFFacade()
						.findByDynamicFinder(new FinderWrapper("ControlePortaria",
								" this.CODPORT = ? ", new Object[] { newVO.asBigDecimalOrZero("CODPORT") }));

				for (PersistentLocalEntity updIte : buscaIteEntity) {
					DynamicVO updIteVO = (DynamicVO) updIte.getValueObject();
					if("3".equals(newVO.asString("TIPO"))){
						updIteVO.setProperty("STATUS", "I");
					}else{
						updIteVO.setProperty("STATUS", "R");
        			}

					// The changed VO must be written back through setValueObject for the STATUS
					// change to reach the entity.
					updIte.setValueObject((EntityVO) updIteVO);
				}
			}

			// The discount is computed only when both weights in newVO are positive. The report is
			// looked up by NUMPESAGEM first, then by NUNOTA when NUNOTA is positive, and only the
			// first row's NUCLL is used.
			if (newVO.asBigDecimalOrZero("PESOBRUTO").compareTo(BigDecimalUtil.ZERO_VALUE) > 0
					&& newVO.asBigDecimalOrZero("TARA").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
				Collection<DynamicVO> financeiros = EntityFacadeFactory.getDWFFacade()
						.findByDynamicFinderAsVO(
								new FinderWrapper("LaudoClassificacao", " this.NUMPESAGEM = ? ", new Object[] {newVO.asBigDecimalOrZero("NUMPESAGEM")}));

				if(!financeiros.isEmpty()) {
					nunLaudo = financeiros.iterator().next().asBigDecimalOrZero("NUCLL");
            			pesoDesc = ArmazensGeraisHelper.calcularDescontosPesagem(newVO, true, nunLaudo);
        			} else if (newVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
					Collection<DynamicVO> nunotas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper(
							"LaudoClassificacao", " this.NUNOTA = ? ", new Object[] { newVO.asBigDecimalOrZero("NUNOTA")}));
					// A missing report or a NUCLL of zero leaves pesoDesc at zero.
					nunLaudo = nunotas.isEmpty() ? BigDecimalUtil.ZERO_VALUE : nunotas.iterator().next().asBigDecimalOrZero("NUCLL");
            			if (nunLaudo.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {

						pesoDesc = ArmazensGeraisHelper.calcularDescontosPesagem(newVO, true,
								nunotas.iterator().next().asBigDecimalOrZero("NUCLL"));
            			}
            		}
        		}

			// The tare message carries a timestamp; the gross weight message sends "Atualizado"
			// alone.
			Element mensagem = new Element("mensagem");
			mensagem.addContent("Atualizado " + new Timestamp(System.currentTimeMillis()));
			ServiceContext.getCurrent().addClientEvent(ATUALIZAR_PADRAO_CLASSIFICACAO_AUTOMATICA, mensagem);
			isModificado = true;
		}

		// This is a separate if, so one update that changes both weights runs both blocks, and
		// this one can overwrite pesoDesc and the ControlePortaria STATUS set above.
		if (mod.isModifing("PESOBRUTO")) {

			// Same clearing rule as for the tare: null weight, no timestamp or user stamp.
			if (isZeraPeso) {
				newVO.setProperty("PESOBRUTO", null);
			} else {
			newVO.setProperty("PESOBRUTO",
					ArmazensGeraisHelper.getTruncarValores(newVO.asBigDecimal("PESOBRUTO"), 0));
					
			newVO.setProperty("DHPESOBRUTO", new Timestamp(System.currentTimeMillis()));
			newVO.setProperty("CODUSUPB", codUsuLogado);
        }
        
			if ("S".equals(newVO.getProperty("PESAGEMMANUAL"))) {
				if (!isZeraPeso) {
					newVO.setProperty("NMBALPESBRUTO", PESAGEM_MANUAL);
				}
			} else {
				newVO.setProperty("NMBALPESBRUTO", newVO.asString("NOMEBALANCA"));
			}

			if (newVO.asBigDecimalOrZero("CODPORT").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
				Collection<PersistentLocalEntity> buscaIteEntity = EntityFacadeFactory.getDWFFacade()
						.findByDynamicFinder(new FinderWrapper("ControlePortaria",
								" this.CODPORT = ?", new Object[] { newVO.asBigDecimalOrZero("CODPORT") }));
        
				for (PersistentLocalEntity updIte : buscaIteEntity) {
					DynamicVO updIteVO = (DynamicVO) updIte.getValueObject();
					if("3".equals(newVO.asString("TIPO"))){
							updIteVO.setProperty("STATUS", "R");
				} else {
					updIteVO.setProperty("STATUS", "I");
				}

					updIte.setValueObject((EntityVO) updIteVO);
			}
		}

			// Unlike the tare block, there is no NUNOTA fallback; without a report linked by
			// NUMPESAGEM, pesoDesc stays as it was.
			if (newVO.asBigDecimalOrZero("PESOBRUTO").compareTo(BigDecimalUtil.ZERO_VALUE) > 0
					&& newVO.asBigDecimalOrZero("TARA").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
				Collection<DynamicVO> financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
						new FinderWrapper("LaudoClassificacao", " this.NUMPESAGEM = ? ", new Object[] { 
								newVO.asBigDecimalOrZero("NUMPESAGEM") }));

				if (!financeiros.isEmpty()) {
					nunLaudo = financeiros.iterator().next().asBigDecimalOrZero("NUCLL");
					pesoDesc = ArmazensGeraisHelper.calcularDescontosPesagem(newVO, true,
							financeiros.isEmpty() ? BigDecimalUtil.ZERO_VALUE : nunLaudo);
				}
			}

			Element mensagem = new Element("mensagem");
			mensagem.addContent("Atualizado");
			ServiceContext.getCurrent().addClientEvent(ATUALIZAR_PADRAO_CLASSIFICACAO_AUTOMATICA, mensagem);
			isModificado = true;
		}

		// A NUNOTA change reapplies the weighing and forces the recalculation below, even though
		// no weight changed.
		if (mod.isModifing("NUNOTA")) {
			ArmazensGeraisHelper.aplicarPesagem(newVO.asBigDecimal("NUNOTA"));
			isModificado = true;
		}

		// Null weights count as zero here. The order is pesLiq = g(PESOBRUTO) − g(TARA), then
		// PESOCORRIGIDO = g(pesLiq − g(pesoDesc) − retention), where g is getTruncarValores(…, 0).
		// When only NUNOTA changed, pesoDesc is still zero, so PESODESCONTO becomes 0.
		if (isModificado) {
			BigDecimal pesLiq = ArmazensGeraisHelper.getTruncarValores(
															newVO.asBigDecimalOrZero("PESOBRUTO"),0)
														.subtract(ArmazensGeraisHelper.getTruncarValores(
															newVO.asBigDecimalOrZero("TARA"),0));


			BigDecimal vlrRetencao = BigDecimalUtil.ZERO_VALUE;
			// Retention is subtracted only when TIPO is "N" (ignoring case); for other types it is
			// zero.
			if("N".equalsIgnoreCase(newVO.asString("TIPO"))) {
				vlrRetencao = ArmazensGeraisHelper.getTruncarValores(newVO.asBigDecimalOrZero("RETENCOES"), 0);
			}

			newVO.setProperty("PESOLIQ",ArmazensGeraisHelper.getTruncarValores(pesLiq,0));
			newVO.setProperty("PESODESCONTO",ArmazensGeraisHelper.getTruncarValores(pesoDesc,0));
			newVO.setProperty("PESOCORRIGIDO",
							ArmazensGeraisHelper.getTruncarValores(
							pesLiq.subtract(ArmazensGeraisHelper.getTruncarValores(pesoDesc,0)).subtract(vlrRetencao),0));
    }

		// A changed CODPORT re-registers this weighing number on the new portaria with marker "P".
		if (mod.isModifing("CODPORT"))
			ArmazensGeraisHelper.atualizarControlePortaria(newVO.asBigDecimalOrZero("CODPORT"), "P", newVO.asBigDecimalOrZero("NUMPESAGEM"));
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO pesagemVO = (DynamicVO) event.getVo();

		// Deletion is refused with CORE_E06464 once STATUS is "G" or "D"; no other status is
		// checked.
		if ("G".equals(pesagemVO.asString("STATUS")) || "D".equals(pesagemVO.asString("STATUS"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06464", new Exception("Pesagem não pode ser excluida pois já existem romaneios gerados."));
		} else {
			// Passing null instead of the weighing number is how this call detaches the portaria
			// control for a positive CODPORT.
			if (pesagemVO.asBigDecimalOrZero("CODPORT").compareTo(BigDecimalUtil.ZERO_VALUE) > 0)
				ArmazensGeraisHelper.atualizarControlePortaria(pesagemVO.asBigDecimalOrZero("CODPORT"), "P", null);

			Collection<PersistentLocalEntity> laudosClassificacao = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinder(new FinderWrapper("LaudoClassificacao", " this.NUMPESAGEM = ? ",
							new Object[] { pesagemVO.asBigDecimalOrZero("NUMPESAGEM") }));

			// Linked classification reports are kept; their NUMPESAGEM is set to null and written
			// back, so they no longer refer to the deleted weighing.
			for (PersistentLocalEntity laudo : laudosClassificacao) {
				DynamicVO laudoVO = (DynamicVO) laudo.getValueObject();
				laudoVO.setProperty("NUMPESAGEM", null);
				laudo.setValueObject((EntityVO) laudoVO);
			}
		}
	}
}
