package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import javax.ejb.FinderException;

public class ConversorUnidadeProduto {
	private static final String CHAVE_PRODUTO = "CODPROD";
	/**
	 * With 64 significant digits and HALF_UP, divisions with non-terminating results do not throw
	 * before the final rounding in converte.
	 */
	private  MathContext mathCtx = new MathContext( 64, RoundingMode.HALF_UP );
	private  BigDecimal fatorConversao;
	private String divideMultiplica;
	
	
	public void configurarPeloVolumeAlternativoVO(  DynamicVO volumeAlternativoVo ) throws Exception {
		this.fatorConversao = volumeAlternativoVo.asBigDecimal( "QUANTIDADE" );
		this.divideMultiplica = volumeAlternativoVo.asString( "DIVIDEMULTIPLICA" );
	}
	
	public void configurarPeloItemVO(  DynamicVO itemNotaVo ) throws Exception {
		configurarPeloItemVO( itemNotaVo, "CODPROD" );
	}
	
	public void configurarPeloItemVO(  DynamicVO itemNotaVo,  String chaveProduto ) throws Exception {
		// Items without a product convert one to one. divideMultiplica keeps whatever it held,
		// which has no effect while the factor is one.
		if ( itemNotaVo.getProperty( chaveProduto ) == null ) {
			this.fatorConversao = BigDecimal.ONE;
			return;
		}
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO produtoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO( "Produto", new Object[] { itemNotaVo.asBigDecimal( chaveProduto ) } );
		
		String codVolPad = produtoVO.asString( "CODVOL" );
		String codVolItem = itemNotaVo.asString( "CODVOL" );
		
		if ( codVolItem == null ) codVolItem = codVolPad;
		
		// The factor is reset before the lookup so that an earlier configuration is not reused
		// when the units match or no alternative unit is found.
		this.fatorConversao = BigDecimal.ONE;
		if ( !codVolItem.equals( codVolPad ) ) {
			DynamicVO volumeAlternativoVo = UnidadeProdutoUtils.getVolumeAlternativo( produtoVO.asBigDecimal( "CODPROD" ), codVolItem, itemNotaVo.asString( "CONTROLE" ) );
			if ( volumeAlternativoVo != null ) {
				this.fatorConversao = volumeAlternativoVo.asBigDecimal( "QUANTIDADE" );
				this.divideMultiplica = volumeAlternativoVo.asString( "DIVIDEMULTIPLICA" );
			}
		}
	}
	
	
	/**
	 * D divides toward the default unit and multiplies away from it; any other value does the
	 * reverse, and paraPadrao false flips the choice. With factor 12 and D, 24 becomes 2 toward
	 * the default and 288 away from it, then rounds to UnidadeProdutoUtils.getDecimaisVOA()
	 * places.
	 */
	public BigDecimal converte(  BigDecimal valor,  boolean paraPadrao ) throws Exception {
		boolean divide = "D".equals( this.divideMultiplica );
		if ( !paraPadrao ) divide = !divide;
		
		if ( divide ) {
			valor = valor.divide( this.fatorConversao, this.mathCtx );
		}
		else {
			valor = valor.multiply( this.fatorConversao, this.mathCtx );
		}
		
		
		return BigDecimalUtil.getRounded( valor, UnidadeProdutoUtils.getDecimaisVOA() );
	}
	
	public void converteCamposVo(  DynamicVO vo,  String[] camposQtd,  String[] camposVlr,  boolean paraPadrao ) throws Exception {
		// A factor of one would leave every field unchanged, so the method returns at once.
		if ( this.fatorConversao.doubleValue() == 1.0D ) return;
		
		if ( camposQtd != null ) {
			for ( String campo : camposQtd ) {
				// Null fields stay null instead of becoming converted zeros.
				if ( vo.getProperty( campo ) == null ) continue;
				
				vo.setProperty( campo, converte( vo.asBigDecimalOrZero( campo ), paraPadrao ) );
			}
		}
		if ( camposVlr != null ) {
			for ( String campo : camposVlr ) {
				if ( vo.getProperty( campo ) == null ) continue;
				
				// Values move in the opposite direction from quantities so that totals hold. With
				// factor 12 and D, 24 units at 1.50 become 2 units at 18.00, and both total 36.
				vo.setProperty( campo, converte( vo.asBigDecimalOrZero( campo ), !paraPadrao ) );
			}
		}
	}
	
	
	
	public static BigDecimal getVolumePadrao(  BigDecimal codProd,  String controle,  String codVol,  BigDecimal qtdConferida ) throws Exception {
		return getVolumePadrao( codProd, controle, codVol, qtdConferida, "I-S" );
	}
	
	/**
	 * qtdConferida comes back unchanged when codVol is null or when no alternative unit record is
	 * found.
	 */
	public static BigDecimal getVolumePadrao(  BigDecimal codProd,  String controle,  String codVol,  BigDecimal qtdConferida,  String restricaoControle ) throws Exception {
		 BigDecimal qtdVolumePadrao = qtdConferida;
		 DynamicVO volumeAlternativoVO = null;
		if ( codVol != null ) {
			 EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			try {
				volumeAlternativoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO( "VolumeAlternativo", new Object[] { codProd, codVol, controle } );
			}
			catch ( FinderException finderException ) {
				 DynamicVO prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Produto", new Object[] { codProd } );
				// The blank-control fallback is tried only when the product's TIPCONTEST does not
				// occur in restricaoControle. With the default "I-S", a type of S skips it, while
				// a type of L retries with " ".
				if ( restricaoControle.indexOf( prodVO.asString( "TIPCONTEST" ) ) == -1 ) {
					try {
						volumeAlternativoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO( "VolumeAlternativo", new Object[] { codProd, codVol, " " } );
					}
					catch ( FinderException e ) {}
				}
			}
			
			if ( volumeAlternativoVO != null ) {
				 ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
				conversor.configurarPeloVolumeAlternativoVO( volumeAlternativoVO );
				// Passing true converts toward the default unit, using the factor and direction of
				// the record that was found.
				qtdVolumePadrao = conversor.converte( qtdConferida, true );
				
			}
		}
		return qtdVolumePadrao;
	}
}
