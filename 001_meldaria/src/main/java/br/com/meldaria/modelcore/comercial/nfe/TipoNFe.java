package br.com.meldaria.modelcore.comercial.nfe;

/**
 * Constantes dos tipo de notas fiscais eletrônicas.
 */
public interface TipoNFe
{
  /**
   * Values are one-letter codes and must stay distinct, since the code alone identifies the type.
   * Constants ending in EMISSAO_PROPRIA are notes the company issues itself.
   */
  public static final String	NFE_NORMAL_COMPRA								  						= "N";

  /** NFe Complementar (emitida por terceiros) */
  public static final String	NFE_COMPLEMENTAR								  						= "O";

  /** NFe Ajuste (emitida por terceiros) */
  public static final String	NFE_AJUSTE											 							= "A";

  public static final String	DEVOLUCAO_MERCADORIA				  										= "D";

  /** NFe Normal (emitida pela própria empresa) */
  public static final String NFE_NORMAL_VENDA_EMISSAO_PROPRIA											= "V";

  /**	Devolução de Venda (emitida pela própria empresa) */
  public static final String	NFE_DEVOLUCAO_VENDA_EMISSAO_PROPRIA	 		  	= "E";

  /** Devolução de Compra (emitida pela própria empresa) */
  public static final String	NFE_DEVOLUCAO_COMPRA_EMISSAO_PROPRIA				= "L";

  /** Complementar (emitida pela própria empresa) */
  public static final String NFE_COMPLEMENTAR_EMISSAO_PROPRIA							= "C";

  /**	Ajuste (emitida pela própria empresa) */
  public static final String NFE_AJUSTE_EMISSAO_PROPRIA 										= "J";
  
  /**	NFe Destinada à Transporte */
  public static final String NFE_DESTINADA_A_TRANSPORTE	 										= "B";
  
  
}
