/*
 * Checks and adjusts "other tax" records. validaOutrosImpostosQuandoDigitado checks a manually
 * entered record field by field and rejects tax codes that are calculated on a monthly base.
 * processarCalculoInssEspecial, for three entity names, requires the three special INSS fields to
 * be filled together. On a call where no answer is stored in the session, it computes a
 * recalculated rate and value, queues them to the client as an event with a confirmation message,
 * and cancels the service. On a call where the session property for that entity holds an XML
 * answer, it copies the recalculated values into the record if the answer asks for them.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;

import org.jdom.Element;

public class OutrosImpostosUtil {

	/**
	 * Client event name used for ImpostoItemNota; each CALCULO_ constant pairs with the VALIDACAO_
	 * key below it, which is the JapeSession property read back for that entity's answer.
	 */
	public static final String CALCULO_INSS_ESPECIAL_TGFDIN = "br.com.meldaria.mgecom.calculo.inss.especial.tgfdin";
	public static final String VALIDACAO_CALCULO_INSS_ESPECIAL_TGFDIN = "validacao.calculo.inss.especial.tgfdin";
	
	public static final String CALCULO_INSS_ESPECIAL_TGFIMN = "br.com.meldaria.mgecom.calculo.inss.especial.tgfimn";
	public static final String VALIDACAO_CALCULO_INSS_ESPECIAL_TGFIMN = "validacao.calculo.inss.especial.tgfimn";
	
	public static final String CALCULO_INSS_ESPECIAL_TGFIMF = "br.com.meldaria.mgecom.calculo.inss.especial.tgfimf";
	public static final String VALIDACAO_CALCULO_INSS_ESPECIAL_TGFIMF = "validacao.calculo.inss.especial.tgfimf";

	/**
	 * Precision for the division by 100 in the recalculation, before the result is rounded to 2
	 * places.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	/**
	 * Holds only static helpers, so it is not instantiated.
	 */
	private OutrosImpostosUtil() {
		
	}
	
	/**
	 * Checks run in order and the first failure wins; each failure is registered with SKError and
	 * thrown as IllegalArgumentException with its own CORE_ code.
	 */
	public static void validaOutrosImpostosQuandoDigitado(DynamicVO outrosImpostosVO)
			throws Exception {
		// Se imposto nao digitado, nada a validar
		if (!"S".equals(outrosImpostosVO.asString("DIGITADO"))) {
			return;
		}
		// Any code below 1 is rejected, including 0.
		if (outrosImpostosVO.asInt("CODIMP") < 1) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					"CORE_E03266", new IllegalArgumentException("Código do Imposto inválido"));
		} else if (outrosImpostosVO.asDouble("ALIQUOTA") <= 0 || outrosImpostosVO.asDouble("ALIQUOTA") > 99.99) {
			// The rate is rejected when it is at or below 0 or above 99.99; for example 100 fails,
			// while 99.99 and 0.005 pass.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					"CORE_E03267", new IllegalArgumentException(
							outrosImpostosVO.asDouble("ALIQUOTA")
									+ " não é uma valor válido para o campo 'Alíquota'. Os valores permitidos vão de 0.01 até 99.99."));
		} else if (outrosImpostosVO.asDouble("BASE") <= 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					"CORE_E03268", new IllegalArgumentException("Base deve ser um valor positivo!"));
		} else if (outrosImpostosVO.asDouble("VALOR") <= 0){
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
					"CORE_E03269", new IllegalArgumentException("Valor deve ser positivo!"));
		} else {
			// Reached only when every field check passed; a code with no Imposto record is
			// accepted, since the lookup result may be null.
			BigDecimal codigoImposto = outrosImpostosVO.asBigDecimal("CODIMP");

			DynamicVO impostoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("Imposto", codigoImposto);

			if (impostoVO != null && "S".equals(impostoVO.asString("CALCBASEMENSAL"))) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
						"CORE_E03270", new IllegalArgumentException(
								"Imposto calculado com Base Mensal não pode ser digitado."));
			}
		}
	}

	/**
	 * Only acts on the three tax entities named below; everything else returns immediately.
	 */
	public static void processarCalculoInssEspecial(DynamicVO newImpostoVO, ModifingFields modFields,
			String entity)
			throws Exception {
		if ( !Arrays.asList("ImpostoItemNota", "ImpostoNota", "ImpostoFinanceiro").contains(entity) ) {
			return;
		}
		
		// A blank type counts as absent, the same as null.
		String tipoInssEspecial = StringUtils.getEmptyAsNull( newImpostoVO.asString("TIPOINSSESPECIAL") );
		
		BigDecimal percInssEspecial = newImpostoVO.asBigDecimal("PERCINSSESPECIAL");
		BigDecimal vlrInssEspecial = newImpostoVO.asBigDecimal("VLRINSSESPECIAL"); 
		
		// Nothing to do when the type is absent and both numbers are null or zero.
		if ( 
				tipoInssEspecial == null 
				&& BigDecimalUtil.getValueOrZero(percInssEspecial).compareTo( BigDecimal.ZERO ) == 0 
				&& BigDecimalUtil.getValueOrZero(vlrInssEspecial).compareTo( BigDecimal.ZERO ) == 0
			) {
			return;
		}

		// All-or-nothing rule: for example, type filled with percent 2 and value null fails with
		// CORE_E03271.
		if ( 
				(tipoInssEspecial == null && percInssEspecial == null && vlrInssEspecial == null)
				||
				(tipoInssEspecial != null && percInssEspecial != null && vlrInssEspecial != null)
			) {
			// OK
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03271", new Exception("Os campos relacionados ao cálculo do INSS Especial (Tipo de INSS Especial, % INSS Especial e Vlr. INSS Especial) devem ser preenchidos em conjunto. Se um deles estiver preenchido, todos os outros também devem estar."));
		}

		// A non-null property means the client has already answered for this entity, so the stored
		// answer is applied instead of recalculating.
		Object obj = null;
		if ( "ImpostoItemNota".equals(entity) ) {
			obj = JapeSession.getProperty(VALIDACAO_CALCULO_INSS_ESPECIAL_TGFDIN, null);
		} else if ( "ImpostoNota".equals(entity) ) {
			obj = JapeSession.getProperty(VALIDACAO_CALCULO_INSS_ESPECIAL_TGFIMN, null);
		} else {
			obj = JapeSession.getProperty(VALIDACAO_CALCULO_INSS_ESPECIAL_TGFIMF, null);
		}
		
		if ( obj == null ) {
			// For item rows, INSS means CODIMP 5 with CODINC 0; for the other two entities it
			// means the Imposto record has TIPOIMPOSTO 5.
			boolean validarINSS = false;
			if ( "ImpostoItemNota".equals(entity) ) {
				validarINSS = ( newImpostoVO.asInt("CODIMP") == 5 && newImpostoVO.asInt("CODINC") == 0 );
			} else {
				DynamicVO impostoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("Imposto", newImpostoVO.asBigDecimal("CODIMP"));
				validarINSS = ( impostoVO != null && impostoVO.asInt("TIPOIMPOSTO") == 5 );
			}
			
			// Recalculates only when both special fields are positive and a related field is
			// changing; a null modFields counts as a change.
			if (
					validarINSS
					&&
					newImpostoVO.asBigDecimalOrZero("PERCINSSESPECIAL").compareTo( BigDecimal.ZERO ) > 0
					&&
					newImpostoVO.asBigDecimalOrZero("VLRINSSESPECIAL").compareTo( BigDecimal.ZERO ) > 0
					&&
					( modFields == null || modFields.isModifingAny("BASE,ALIQUOTA,VALOR,PERCINSSESPECIAL,VLRINSSESPECIAL") )
			) {
				// Calcular o INSS ESPECIAL...

				BigDecimal aliqInssNormal = newImpostoVO.asBigDecimalOrZero("ALIQUOTA");
				BigDecimal vlrInssNormal = newImpostoVO.asBigDecimalOrZero("VALOR");

				BigDecimal vlrInssEspecialAnterior = newImpostoVO.asBigDecimalOrZero("VLRINSSESPECIAL");
				
				// The special percent is added to the normal rate and applied to BASE. For
				// example, BASE 1000, ALIQUOTA 11, PERCINSSESPECIAL 2 and VALOR 110 give rate 13,
				// value 130.00, and special value 130.00 - 110 = 20.00.
				BigDecimal aliquotaRecalculada = aliqInssNormal.add( newImpostoVO.asBigDecimalOrZero("PERCINSSESPECIAL") );
				BigDecimal vlrRecalculado = 
						BigDecimalUtil.getRounded( 
								newImpostoVO.asBigDecimalOrZero("BASE").multiply( aliquotaRecalculada ).divide( BigDecimalUtil.CEM_VALUE, mathCtx ), 
								2
							);
				BigDecimal vlrInssEspecialRecalculado = vlrRecalculado.subtract( vlrInssNormal );
				
				// The confirmation text shows the entered and recalculated figures side by side;
				// Yes keeps the recalculated values, No keeps the entered ones, and Cancel stops.
				StringBuilder sb = new StringBuilder();
				sb.append("ATENÇÃO! Imposto INSS.\n");
				sb.append("Os valores que interferem no valor do INSS foram alterados (Base, Alíquota, Valor).\n");
				sb.append("A alíquota e o valor do INSS ESPECIAL precisam estar somados aos mesmos campos do INSS NORMAL.\n\n");
				sb.append("Verifique abaixo os valores digitados e os valores recalculados para decidir qual deles será gravado:\n\n");
				sb.append(String.format("Base Cálc.Reduzida: %s.\n\n", BigDecimalUtil.formatCurrency( newImpostoVO.asBigDecimalOrZero("BASE"), 2 ) ));
				sb.append(String.format("DIGITADOS: Alíq.Normal = %s. Valor Normal = %s.\nPerc.Especial = %s. Valor Especial = %s.\n\n", 
											BigDecimalUtil.formatCurrency(aliqInssNormal, 2),
											BigDecimalUtil.formatCurrency(vlrInssNormal, 2),
											BigDecimalUtil.formatCurrency(newImpostoVO.asBigDecimalOrZero("PERCINSSESPECIAL"), 2),
											BigDecimalUtil.formatCurrency(vlrInssEspecialAnterior, 2)
									)
						 );
				sb.append(String.format("RECALCULADOS: Alíq.Normal = %s. Valor Normal = %s.\nPerc.Especial = %s. Valor Especial = %s.\n\n", 
											BigDecimalUtil.formatCurrency(aliquotaRecalculada, 2),
											BigDecimalUtil.formatCurrency(vlrRecalculado, 2),
											BigDecimalUtil.formatCurrency(newImpostoVO.asBigDecimalOrZero("PERCINSSESPECIAL"), 2),
											BigDecimalUtil.formatCurrency(vlrInssEspecialRecalculado, 2)
									)
						 );
				sb.append("Deseja realmente gravar os valores RECALCULADOS?\n\n");
				sb.append("OBSERVAÇÕES:\n");
				sb.append("Sim para gravar os valores RECALCULADOS.\n");
				sb.append("Não para gravar os valores DIGITADOS.\n");
				sb.append("Cancelar para interromper o processo.");
				
				// Recalculated numbers go out as BigDecimal.toString text, alongside the message.
				Element eventContent = new Element("eventContent");
				eventContent.setAttribute("MSGCONFIRMACAO", sb.toString());
				eventContent.setAttribute("ALIQRECALCULADA", aliquotaRecalculada.toString());
				eventContent.setAttribute("VLRRECALCULADO", vlrRecalculado.toString());
				eventContent.setAttribute("VLRINSSESPECIAL", vlrInssEspecialRecalculado.toString());
				
				// The event name tells the client which entity raised it, matching the session key
				// read earlier.
				if ( "ImpostoItemNota".equals(entity) ) {
					ServiceContext.getCurrent().addClientEvent(CALCULO_INSS_ESPECIAL_TGFDIN, eventContent);
				} else if ( "ImpostoNota".equals(entity) ) {
					ServiceContext.getCurrent().addClientEvent(CALCULO_INSS_ESPECIAL_TGFIMN, eventContent);
				} else {
					ServiceContext.getCurrent().addClientEvent(CALCULO_INSS_ESPECIAL_TGFIMF, eventContent);
				}
				// Interrupts the current operation after the client event has been queued.
				throw new ServiceCanceledException();
			}
		} else {
			// utilizar os valores do cliente
			Element properties = XMLUtils.buildDocumentFromString( obj.toString()  ).getRootElement();
			if ( properties != null && XMLUtils.getContentChildAsBoolean(properties, "USARDADOSRECALCULADOS") ) {
				newImpostoVO.setProperty("ALIQUOTA", XMLUtils.getContentChildAsBigDecimal(properties, "ALIQRECALCULADA") );
				newImpostoVO.setProperty("VALOR", XMLUtils.getContentChildAsBigDecimal(properties, "VLRRECALCULADO") );
				newImpostoVO.setProperty("VLRINSSESPECIAL", XMLUtils.getContentChildAsBigDecimal(properties, "VLRINSSESPECIAL") );
			}
		}
	}

}
