/*
 * Saves and reads back extra per-lot information whose fields are defined per product by
 * "EstruturaLote" rows, ordered by ORDEM. salvarLoteInfo walks each field and finds or creates the
 * matching "Lote" row, keyed by product, company, location, control and field title. It then
 * writes the value into one of four typed columns through updateLoteVo. getEstruturaInfo can load
 * the saved "Lote" rows into a map keyed by title, and buildXMLEstruturaCampos turns fields and
 * values into an ESTRUTURA element, reading the column that matches each field's type.
 * EstoqueLoteInfo carries the lot key and a title-to-text map of the values to save.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.FinderException;

import org.jdom.CDATA;
import org.jdom.Element;

public class LoteInfoUtil {
	/**
	 * Converts the text value by field type and sets all four value columns on every call, so only
	 * the column matching the type holds a value and the other three are reset to null. Example:
	 * type "I" with value "12" gives INTEIRO 12 and NUMERO, TEXTO and DATA null. A null value, a
	 * value getEmptyAsNull maps to null, or a type no branch matches writes null to all four,
	 * which clears a previously stored value.
	 */
	private static void updateLoteVo( DynamicVO vo, String type, String value ) throws Exception {
		BigDecimal numero = null;
		BigDecimal inteiro = null;
		String texto = null;
		Timestamp data = null;
			
		if ( StringUtils.getEmptyAsNull( value ) != null ) {
			if ( "D".equals( type ) ) {
				// Dates must be day/month/four-digit year. A ParseException reaches the caller,
				// and the default lenient SimpleDateFormat rolls out-of-range days into the next
				// month instead of failing.
				SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy" );
				data = new java.sql.Timestamp( df.parse( value ).getTime() );			
			} else if ( "I".equals( type ) ) {
				// Non-numeric text throws NumberFormatException here without the error
				// registration the "N" branch adds.
				inteiro = new BigDecimal( value );
			} else if ( "N".equals( type ) ) {
				try {
					numero = new BigDecimal( value );
				} catch ( NumberFormatException e ) {
					// The parse failure is logged at error level as an IllegalArgumentException
					// that names the offending value and keeps the original exception as its
					// cause.
					IllegalArgumentException illegalArgExc = (IllegalArgumentException) SKError.registry( TSLevel.ERROR,"CORE_E03525", new java.lang.IllegalArgumentException( "Valor não numérico: '" + value + "'" ));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

					illegalArgExc.initCause( e );
					throw illegalArgExc;
				}			
			} else if ( "T-M".indexOf( type ) > -1 ) {
				texto = value;
			}
		}

		vo.setProperty( "NUMERO", numero );//$NON-NLS-1$
		vo.setProperty( "INTEIRO", inteiro );//$NON-NLS-1$
		vo.setProperty( "TEXTO", texto );//$NON-NLS-1$
		vo.setProperty( "DATA", data ); //$NON-NLS-1$
	}
	
	/**
	 * For each field of the product's structure this finds or creates the lot row and writes its
	 * value. The value is looked up by the field's TITULO, so names passed to
	 * putInformacaoAdicional must match titles exactly. A field with no value in loteInfo gets all
	 * its columns set to null.
	 */
	public static void salvarLoteInfo( EstoqueLoteInfo loteInfo, EntityFacade entityFacade ) throws Exception {
		for ( DynamicVO campoEstruturaVO : getCamposEstrutura( loteInfo.getCodProd(), entityFacade )  ) {
			String titulo = campoEstruturaVO.asString( "TITULO" );		
			Object[] pk = {loteInfo.getCodProd(), loteInfo.getCodEmp(), loteInfo.getCodLocal(), loteInfo.getControle(), titulo};

			PersistentLocalEntity loteEntity = null;
			DynamicVO vo = null;
			try {
				// A FinderException is taken to mean the row does not exist yet. A new row is then
				// built with the five key columns and created.
				loteEntity = entityFacade.findEntityByPrimaryKey( "Lote", pk ); //$NON-NLS-1$				
			} catch ( FinderException e ) {
				vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance( "Lote" ); //$NON-NLS-1$
				vo.setProperty( "CODPROD", loteInfo.getCodProd() ); //$NON-NLS-1$
				vo.setProperty( "CODEMP", loteInfo.getCodEmp() ); //$NON-NLS-1$
				vo.setProperty( "CODLOCAL", loteInfo.getCodLocal() ); //$NON-NLS-1$
				vo.setProperty( "CONTROLE", loteInfo.getControle() ); //$NON-NLS-1$
				vo.setProperty( "TITULO", titulo );				 //$NON-NLS-1$
				loteEntity = entityFacade.createEntity( "Lote", (EntityVO) vo ); //$NON-NLS-1$  
			}
			
			// Both paths read the value object back from the entity, change it and hand it back
			// through setValueObject, so a new row and an existing row are updated the same way.
			vo = (DynamicVO) loteEntity.getValueObject();
			updateLoteVo( vo, campoEstruturaVO.asString( "TIPO" ), loteInfo.getInformacaoAdicional( titulo ) ); //$NON-NLS-1$
							
			loteEntity.setValueObject( (EntityVO) vo );			
		}
	}
	
	/**
	 * Save and XML building both call this, so they see the same fields in the same ORDEM
	 * sequence.
	 */
	private static Collection<DynamicVO> getCamposEstrutura( BigDecimal codProd, EntityFacade entityFacade ) throws Exception {
		FinderWrapper finder = new FinderWrapper( "EstruturaLote", "this.CODPROD = ?", new Object[]{codProd} ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		finder.setOrderBy( "ORDEM" ); //$NON-NLS-1$
		return entityFacade.findByDynamicFinderAsVO( finder );
	}

	/**
	 * Returns true only when the "com.info.adicional.lote" parameter is on and TCIEST has at least
	 * one row for the product. next() on the result tells whether a first row exists, and no
	 * column is read.
	 */
	public static boolean produtoTemInfAdicionaisLote( BigDecimal codProd, EntityFacade entityFacade ) throws Exception {
		boolean temEstrutura = false;	
		if ( (Boolean) MGECoreParameter.getParameter( "com.info.adicional.lote" ) ) { //$NON-NLS-1$
			JdbcWrapper jdbc = null;
			try {
				jdbc = entityFacade.getJdbcWrapper();
				Collection params = new ArrayList();				
				params.add( codProd );
				temEstrutura = new NativeSql( jdbc ).executeQuery( "SELECT 1 FROM TCIEST WHERE CODPROD = ?", params ).next(); //$NON-NLS-1$
			} finally {
				// Runs in finally so the JDBC session is closed even when the query throws.
				JdbcWrapper.closeSession( jdbc );			
			}
		}

		return temEstrutura;
	}		
	
	/**
	 * When carregarDados is false or the lot has no saved rows, the map stays null and every CAMPO
	 * is built without a VALOR child.
	 */
	public static Element getEstruturaInfo( EstoqueLoteInfo loteInfo, boolean carregarDados, EntityFacade entityFacade ) throws Exception {
		Map<String, DynamicVO> informacoesSalvas = null;			
	
		if ( carregarDados ) {
			String where = "this.CODPROD = ? AND this.CODEMP = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?"; //$NON-NLS-1$
			Object[] params = {loteInfo.getCodProd(), loteInfo.getCodEmp(), loteInfo.getCodLocal(), loteInfo.getControle()};
			
			Collection<DynamicVO> informacoesLote = entityFacade.findByDynamicFinderAsVO( new FinderWrapper( "Lote", where, params ) ); //$NON-NLS-1$
			if ( !informacoesLote.isEmpty() ) {
				// Keys the saved rows by TITULO, the same key that buildXMLEstruturaCampos uses
				// for lookup.
				informacoesSalvas = ReflectUtils.buildMapFromCollection( informacoesLote, new ReflectUtils.KeyBuilder(){
					public Object build( Object item ) {
						return ((DynamicVO) item).asString( "TITULO" ); //$NON-NLS-1$
					}
				});
			}	
		}

		return buildXMLEstruturaCampos( loteInfo.codProd, entityFacade, informacoesSalvas );	
	}
	
	/**
	 * Builds one CAMPO per structure field with DESCRICAO, TAMANHO and TIPO attributes, a VALOR
	 * CDATA child when a saved value exists, and an OPCOES child for type "M". A null map or a
	 * missing title simply leaves out VALOR.
	 */
	public static Element buildXMLEstruturaCampos( BigDecimal codProd, EntityFacade entityFacade, Map<String , DynamicVO> informacoesSalvas ) throws Exception {
		Element estruturaElem = new Element( "ESTRUTURA" ); //$NON-NLS-1$
		
		for ( DynamicVO campoEstruturaVO : getCamposEstrutura( codProd, entityFacade )  ) {
			Element campoElem = new Element( "CAMPO" ); //$NON-NLS-1$
			String tipo = campoEstruturaVO.asString( "TIPO" ); //$NON-NLS-1$
			String titulo = campoEstruturaVO.asString( "TITULO" ); //$NON-NLS-1$
			
			XMLUtils.setAttibuteValue( campoElem, "DESCRICAO", titulo ); //$NON-NLS-1$
			XMLUtils.setAttibuteValue( campoElem, "TAMANHO", campoEstruturaVO.getProperty( "TAMANHO" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			XMLUtils.setAttibuteValue( campoElem, "TIPO", tipo ); //$NON-NLS-1$
			
			if ( informacoesSalvas != null && informacoesSalvas.containsKey( titulo ) ) {
				DynamicVO informacaoLoteVO = informacoesSalvas.get( titulo );
				
				String valor = null;
				
				// Mirrors updateLoteVo: each type reads back its own column, and dates are
				// formatted with the same pattern used for parsing, so a saved date returns in its
				// input format.
				if ( "D".equals( tipo ) ) { //$NON-NLS-1$
					Timestamp dtValue = informacaoLoteVO.asTimestamp( "DATA" ); //$NON-NLS-1$
					if ( dtValue != null ) {
						SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy" );		 //$NON-NLS-1$
						valor = df.format( dtValue );
					}			
				} else if ( "I".equals( tipo ) ) { //$NON-NLS-1$
					BigDecimal intValue = informacaoLoteVO.asBigDecimal( "INTEIRO" ); //$NON-NLS-1$
					if ( intValue != null ) {
						valor = intValue.toString();
					}				
				} else if ( "N".equals( tipo ) ) { //$NON-NLS-1$
					BigDecimal numValue = informacaoLoteVO.asBigDecimal( "NUMERO" ); //$NON-NLS-1$
					if ( numValue != null ) {
						valor = numValue.toString();
					}				
				} else if ( "T-M".indexOf( tipo ) > -1 ) { //$NON-NLS-1$
					valor = informacaoLoteVO.asString( "TEXTO" ); //$NON-NLS-1$
				}
				
				// VALOR is left out when the typed column is null, so an unset field looks the
				// same as a field that was never saved.
				if ( valor != null ) {
					Element valorElement = new Element( "VALOR" ); //$NON-NLS-1$
					valorElement.addContent( new CDATA( valor ) );		
					
					campoElem.addContent( valorElement );
				}
			}
			
			// Type "M" always gets an OPCOES element, which is empty when LISTA is null or empty.
			if ( "M".equals( tipo ) ) { //$NON-NLS-1$
				Element opcoesElem = new Element( "OPCOES" ); //$NON-NLS-1$
				String lista = campoEstruturaVO.asString( "LISTA" ); //$NON-NLS-1$
				if ( StringUtils.getEmptyAsNull( lista ) != null ) {			
					// CRLF is turned into LF before splitting so options carry no trailing
					// carriage return. StringTokenizer skips empty tokens, so "A\r\nB\n\nC" yields
					// the three options A, B and C, and blank lines add nothing.
					StringTokenizer tok = new StringTokenizer( lista.replaceAll( "\r\n", "\n" ), "\n" ); //$NON-NLS-1$ //$NON-NLS-2$
					while( tok.hasMoreTokens() ) {
						Element opcaoElem = new Element( "OPCAO" ); //$NON-NLS-1$
						opcaoElem.addContent( new CDATA( tok.nextToken() ) );
						
						opcoesElem.addContent( opcaoElem );
					}	
				}
				campoElem.addContent( opcoesElem );
			}
			
			estruturaElem.addContent( campoElem );
		}
		
		return estruturaElem;
	}	
	
	/**
	 * Holds the lot key (company, product, location, control) and a lazily created map of extra
	 * values. The constructor defaults status to "N", stock type to "P" and partner code to zero.
	 */
	public static class EstoqueLoteInfo{
		private BigDecimal codEmp;
		private BigDecimal codProd;
		private BigDecimal codLocal;
		private String controle;
		private BigDecimal codParc;
		private String tipoEstoque;
		private String statusLote;
		private Map<String , String> infoAdicional;
		
		public EstoqueLoteInfo(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle ) {
			this.codEmp = codEmp;
			this.codProd = codProd;
			this.codLocal = codLocal;
			this.controle = controle;
			this.statusLote = "N"; //$NON-NLS-1$
			this.tipoEstoque = "P"; //$NON-NLS-1$
			this.codParc = BigDecimal.ZERO;
		}

		/**
		 * After clearing, getInformacaoAdicional returns null for every name, so a following
		 * salvarLoteInfo nulls every field.
		 */
		public void clearInformacaoAdicional() {
			this.infoAdicional = null;
		}		

		/**
		 * The map is created on the first put. A later put with the same name replaces the earlier
		 * value.
		 */
		public void putInformacaoAdicional(String nomeCampo, String valor) {
			if (this.infoAdicional == null)
				this.infoAdicional = new HashMap<String, String>();
			
			this.infoAdicional.put(nomeCampo, valor);
		}

		public String getInformacaoAdicional(String nomeCampo) {
			String valor = null;
			
			if (this.infoAdicional != null) {
				valor = this.infoAdicional.get(nomeCampo);
			}
			
			return valor;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}
		public BigDecimal getCodEmp() {
			return codEmp;
		}
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}	
		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public String getControle() {
			return controle;
		}
		public void setControle(String controle) {
			this.controle = controle;
		}
		public BigDecimal getCodParc() {
			return codParc;
		}
		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}
		public String getTipoEstoque() {
			return tipoEstoque;
		}

		public void setTipoEstoque(String tipoEstoque) {
			this.tipoEstoque = tipoEstoque;
		}
		
		public String getStatusLote() {
			return statusLote;
		}

		public void setStatusLote(String statusLote) {
			// A null status falls back to "N", the same default the constructor sets.
			if ( statusLote == null ) {
				this.statusLote = "N";
			} else {
				this.statusLote = statusLote;
			}
		}
	}
}
