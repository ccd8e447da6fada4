/*
 * Packs one iReport report into an in-memory ZIP archive. The Relatorio row named by the item's
 * NURFE is turned into an XML element by SSEntityHelper, together with the NURFE, SEQUENCIA and
 * NOME of its ArquivoRelatorio rows. Each file row is then written as an entry named by its NOME,
 * and the metadata follows as a final iReportMetadata.xml entry. SSIReportInstaller reads this
 * same layout back and matches entries to file rows by that name.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SSIReportExporter extends SSTemplateExporter {
	

	@Override
	public byte[] export( DynamicVO itemVO ) throws Exception {
		EntityFacade dwfFacade =  EntityFacadeFactory.getDWFFacade();
		
		
		BigDecimal nuRfe = (BigDecimal)itemVO.asBigDecimal( "NURFE" );
		
		DynamicVO relatorioVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO( "Relatorio", nuRfe );

		// Maps a referenced entity name to the fields SSEntityHelper includes for it, so the
		// metadata lists each file's NURFE, SEQUENCIA and NOME; the installer needs NOME to find
		// the entry bytes.
		Map referenceFieldsToFecth = new HashMap();
		ArrayList<String> fieldsArquivo= new ArrayList<String>();
		fieldsArquivo.add( "NURFE" );
		fieldsArquivo.add( "SEQUENCIA" );
		fieldsArquivo.add( "NOME" );
		referenceFieldsToFecth.put( "ArquivoRelatorio", fieldsArquivo );
		
		SSEntityHelper IReportHelper = new SSEntityHelper( "Relatorio", relatorioVO, referenceFieldsToFecth );
		Element IReportElement  = IReportHelper.getElement();
		// The declaration says ISO-8859-1, and the installer decodes iReportMetadata.xml with that
		// same charset.
		Format format = Format.getPrettyFormat().setEncoding( "ISO-8859-1" );
		XMLOutputter metadataOutputter = new XMLOutputter( format );

			ByteArrayInputStream in = null;
			ByteArrayOutputStream out = null;
		ZipOutputStream zip = null;
		try{
			
			 out = new ByteArrayOutputStream();
			zip = new ZipOutputStream( out );

			Collection<DynamicVO> arquivosRelatorioVO = (Collection<DynamicVO>)dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper( "ArquivoRelatorio", "this.NURFE = ?", nuRfe ) );
			
	           
			// A report without files fails here, so no archive is returned.
			if( arquivosRelatorioVO.size() <= 0 )
				throw new Exception ( "O Relatótio IReport (NURFE = " + nuRfe.toString() + ") não possui arquivos, ele não pode ser publicado." ); 


			for( DynamicVO arquivoRelatorioVO : arquivosRelatorioVO ){

				String templateName = arquivoRelatorioVO.asString( "NOME" );
				 
			
				// ZipOutputStream rejects a second entry with the same name, so two files with
				// equal NOME make the export fail with a ZipException.
				ZipEntry templateEntry = new ZipEntry(  templateName );
				zip.putNextEntry( templateEntry );

				// Binary content wins. The ARQUIVO text is used only when ARQUIVOBIN is null, and
				// it is encoded as ISO-8859-1; a row with neither fails.
				byte[] data = arquivoRelatorioVO.asBlob( "ARQUIVOBIN" );
				if( data == null ){
					char[] chars = arquivoRelatorioVO.asClob( "ARQUIVO" ) != null ? arquivoRelatorioVO.asClob( "ARQUIVO" ) : null;
					if ( chars == null ){
			            throw new IllegalArgumentException( "Arquivo não encontrado! " );
					}
					data = ( new String( chars ) ).getBytes( "ISO-8859-1" );
				}
				 in = new ByteArrayInputStream( data );
				IOUtils.copy( in, zip );

				zip.closeEntry();
				out.flush();
			}

			ZipEntry iReportMetadata = new ZipEntry(  "iReportMetadata.xml" );
			zip.putNextEntry( iReportMetadata );
			
			metadataOutputter.output( IReportElement, zip );
			out.flush();
			zip.closeEntry();
			
			


			// Closing the ZIP stream writes the central directory, so out's bytes are a complete
			// archive only after this call.
			zip.close();
		}
		finally{
			if( out != null )
				try {
					out.close();
				} catch (Exception e) {
				}
		}

		// Closing a ByteArrayOutputStream does not discard its buffer, so the finished archive is
		// still readable after the finally block.
		return out.toByteArray();
	}


}
