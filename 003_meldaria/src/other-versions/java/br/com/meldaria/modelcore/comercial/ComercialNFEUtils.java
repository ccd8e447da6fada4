/*
 * Static helpers for electronic invoice (NF-e) processing: text cleanup for XML, date reshaping,
 * series mapping, layout version lookup, database checks on notes, and assembly of a service XML
 * response. getSerieScan and getSerieSefaz both parse the "series.nfe.scan" parameter as
 * "left=right" lines, but build their lookup maps in opposite directions. montaResultado appends
 * child elements to the service body in a fixed order through the private add* helpers. The only
 * shared state is the lookup maps and character tables, which are filled once at class load and
 * only read afterwards.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Holds only static members and has no instance state.
 */
public class ComercialNFEUtils {
	
	// constante contendo relacao entre o co_mod_doo (codigo modelo do documento seg. padrao Meldaria-W) e co_mod_doc_gov (idem seg. Gov.).
	// nota: na regra vazio corresponde ao modelo 0.
	private static Map<Integer, String> relacaoCoModDocSnkGov = new HashMap<Integer, String>();
	
	static{
		// Codes missing from this map are handled in getCodModDocGov, which formats the numeric
		// code itself.
		relacaoCoModDocSnkGov.put(0, "");
		relacaoCoModDocSnkGov.put(901, "1B");
		relacaoCoModDocSnkGov.put(902, "8B");
		
	}
	

	/**
	 * Parallel to caracterSemAcento: entry j here is replaced by entry j there, so both arrays
	 * must keep the same 26 entries in the same order.
	 */
	private static String[] caracterAcetuado = new String[] { "á", "é", "í", "ó", "ú", "â", "ê", "ô", "à", "ü", "ã",
			"õ", "ç", "Á", "É", "Í", "Ó", "Ú", "Â", "Ê", "Ô", "À", "Ü", "Ã", "Õ", "Ç" };

	private static String[] caracterSemAcento = new String[] { "a", "e", "i", "o", "u", "a", "e", "o", "a", "u", "a",
			"o", "c", "A", "E", "I", "O", "U", "A", "E", "O", "A", "U", "A", "O", "C" };
	
	/**
	 * Converte de volta as entidades &amp;lt; e &amp;gt; para os caracteres &lt; e &gt;.
	 * 
	 * @param s
	 * @return String
	 */
	public static String ajustaCaracteres(String s){
		// Only these two entities are converted. Any other entity, such as &amp;, stays as it is.
		String snew = s.replaceAll("&lt;", "<");
		// A null s throws NullPointerException. Example: "&lt;a&gt;" becomes "<a>".
		return snew.replaceAll("&gt;", ">");
	}
	
	
	
	/**
	 * Formata data: 
	 * entrada = aaaa-mm-dd hh:mi:ss
	 * saida = dd/mm/aaaa hh:mi:ss
	 * @param dataRet
	 * @return
	 */
	public static String formatoddmmmaaaahhmm(String dataRet){
		// A null argument is not caught here; it reaches trim() and throws NullPointerException.
		if ("".equals(dataRet))
			return null;
		
		// Only the trimmed length is checked. The separators are never checked, so the fields are
		// taken purely by position.
		if (dataRet.trim().length() != 19){
			return null;
		
		}
		
		// Positions 0-3 hold the year, 5-6 the month, 8-9 the day and 11-18 the time, so the
		// separators at 4, 7 and 10 are skipped.
		String ano = dataRet.substring(0,4);
        String mes = dataRet.substring(5,7);
        String dia = dataRet.substring(8,10);

        String horaMinSeg = dataRet.substring(11, 19);
        
		return dia+"/"+mes+"/"+ano+" "+horaMinSeg;
	}
	
	
	/**
	 * Slices the same positions as formatoddmmmaaaahhmm, so the 'T' at index 10 is dropped. There
	 * is no length check: input shorter than 19 characters throws StringIndexOutOfBoundsException,
	 * and anything after the seconds, such as a zone offset, is cut off.
	 */
	public static String formatoddmmmaaaahhmmEpec(String dataRet){
		if ("".equals(dataRet))
			return null;
		// entrada no formato aaaa-mm-ddThh:mi:ss
		String ano = dataRet.substring(0,4);
        String mes = dataRet.substring(5,7);
        String dia = dataRet.substring(8,10);
        String horaMinSeg = dataRet.substring(11, 19);
        
		return dia+"/"+mes+"/"+ano+" "+horaMinSeg;
	}
	
	/**
	 * Returns a random value from 100000000 to 999999999, which always has exactly nine digits.
	 */
	public static BigDecimal gerarNumeroAleatorio(){
		Random rand = new Random();
		
		int randnum = 0;
		// Starts at 0, whose text "0" has length 1, so at least one draw happens. Draws repeat
		// until the decimal text has nine digits.
		while(Integer.toString(randnum).length()!=9)
			// abs em uso, retira o sinal de negativo para armazenar no banco.
			randnum = Math.abs(rand.nextInt() % 1000000000);
		
		// The remainder lies between -999999999 and 999999999. abs therefore yields 0 to
		// 999999999, and the loop rejects any value below 100000000.
		return BigDecimalUtil.valueOf(randnum);
	}
	
	
	/**
	 * Retorna o codigo modelo do docuemnto de acordo com o padrao exigido pelo governo.
	 * @param codModDocSnk
	 * @return a string com o codigo modelo do documento
	 */
	public static String getCodModDocGov(int codModDocSnk){
		String codModDocGov = relacaoCoModDocSnkGov.get(codModDocSnk);
		
		// A code with no map entry is formatted by StringUtils.stringZero from its number, for
		// example 55. A mapped code, for example 901 giving "1B", has its mapped text formatted
		// with the same width of 2.
		if(codModDocGov==null)
			codModDocGov = StringUtils.stringZero(codModDocSnk, 2);
		else
			codModDocGov = StringUtils.stringZero(codModDocGov, 2);
		
		return codModDocGov;
	}
	
	/**
	 * Metodo para retornar o serie suplementar. 
	 * Ex: 992=001|
		  993=002|
		  996=003|
		  990=005|
		  991=005|
		  995=006|
		  999=006|
		  997=007|
		  994=008|
		  998=008|
	 * 
	 */
	public static String getSerieScan(String serieNota) throws Exception{
		String paramSerie = (String) MGECoreParameter.getParameter("series.nfe.scan");

		// Each line must contain '='. A line without one makes serie[1] throw
		// ArrayIndexOutOfBoundsException.
		Collection<String> mapSeriesScan = StringUtils.getLines(paramSerie);
		Iterator<String> itSeries = mapSeriesScan.iterator();
		
		Map<String, String> flisSERIENFESCAN = new HashMap<String, String>();

		String serieScan = "";

		String[] serie;
		while (itSeries.hasNext()){
			serie = ((String) itSeries.next()).split("=");
			// The text left of '=' is the key and the text right of it is the value. With
			// duplicate left-hand keys, the line read last wins.
			flisSERIENFESCAN.put(serie[0], serie[1]);
		}
		
		// The result stays "" only when the parameter yields no lines. Otherwise a series with no
		// matching line gives null from HashMap.get.
		if (!flisSERIENFESCAN.isEmpty()){
			serieScan = flisSERIENFESCAN.get(serieNota);
		}
		
		return serieScan;
	}
	
	/**
	 * Metodo para mapear e converter a serie suplementar em serie normal, para enviar ao governo.
	 * 
	 * Ex: 992=001|
		  993=002|
		  996=003|
		  990=005|
		  991=005|
		  995=006|
		  999=006|
		  997=007|
		  994=008|
		  998=008|
	 * 
	 */
	public static String getSerieSefaz(String serienota) throws Exception{
		String paramSerie = (String) MGECoreParameter.getParameter("series.nfe.scan");

		Collection<String> mapSeriesScan = StringUtils.getLines(paramSerie);
		Iterator<String> itSeries = mapSeriesScan.iterator();
		
		String serieSefaz = serienota;
		
		// Rejects any series that is not a canonical integer, throwing getSerieValidada's message
		// with an empty prefix.
		int serieNota = getSerieValidada(serienota,"");
		
		boolean ehSerieOrigSCAN;
		// The range check is inclusive at both ends, 900 to 999. Series outside it are returned
		// unchanged.
		if(serieNota>=900 && serieNota <= 999){
			ehSerieOrigSCAN = true;
		}else{
			ehSerieOrigSCAN = false;
		}
		
		if(ehSerieOrigSCAN){
			// serie na faixa SCAN (900 a 999): mapeia para a serie normal
			Map<String, String> flisSERIENFESCAN = new HashMap<String, String>();
			String[] serie;
			while (itSeries.hasNext()){
				serie = ((String) itSeries.next()).split("=");
				// This is the reverse of getSerieScan's map: the text right of '=' becomes the
				// key. When two lines share a right-hand side, the line read later wins. With the
				// javadoc example, "005" would keep "991" rather than "990".
				flisSERIENFESCAN.put(serie[1], serie[0]);
			}
			
			if (!flisSERIENFESCAN.isEmpty()){
				serieSefaz = flisSERIENFESCAN.get(serienota);
			}
		}
		
		// An empty result is rejected with an exception here.
		if("".equals(serieSefaz))
			throw new Exception("Erro interno: serie vazia!");
		
		return serieSefaz;
	}
	
	/**
	 * metodo que valida a serie de nota como int. 
	 * A serie deve ser numerica, sem zeros a esquerda e sem espacos.
	 * 
	 */
	public static int getSerieValidada(String serie, String msg) throws Exception{
		
		String strMsg = msg+"Série de Nota NFe deve ser de 0 a 999, não pode ter zero a esquerda e não pode ter espaço em branco.";
		int result;
		try {
			// Integer.valueOf throws NumberFormatException for null, blank or non-numeric text.
			// The catch turns every such failure into the same message.
			result = Integer.valueOf(serie);
		} catch (Exception e) {
			throw new Exception(strMsg);
		}
		
		// The round trip rejects text whose canonical form differs. For example, "001" parses to
		// 1, which prints as "1", so it fails. " 5" fails to parse at all.
		if( !String.valueOf(result).equals(serie)){
			throw new Exception(strMsg);
		}
		
		return result;
	}
	
	

	/**
	 * 
	 * Especificacao: Tamanho do Buffer, em bytes, para comportar o XML a ser criptografado. Caso esta propriedade nao aparea, o padrao
	 * de 3000 bytes deve ser assumido.
	 */
	public static int getTamAssinaturaNFE() throws Exception{
		// The parameter is cast to BigDecimal. A value of zero or below falls back to the
		// 3000-byte default.
		int paramTAMASSINATNFE = ((BigDecimal) MGECoreParameter.getParameter("tam.assinatura.digital.nfe")).intValue();
		if(paramTAMASSINATNFE<=0) paramTAMASSINATNFE = 3000;
		return paramTAMASSINATNFE;
	}
	
	
	
	/**
	 * Retorna a versao do layout para o servico informado, de acordo com a versao de NFe da empresa.
	 */
	public static String getVersaoLayout(int codEmp,String versaoServico)throws Exception{
		
		// busca a empresa no banco de dados do Meldaria-W.
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",new Object[] {BigDecimalUtil.valueOf(codEmp)});
		
		// The map is rebuilt on every call. Only the entry for versaoServico is returned, and an
		// unknown service name gives null.
		Map <String,String>versaoLayout = new HashMap<String,String>();
		String versao;
		
		// verifica se a empresa usa a versao 2.04 ou superior
		if(empVO.asInt("EmpresaFinanceiro.VERSAONFE") >= 204 ){
						
			versao = "1.12";
			versaoLayout.put("NFe", versao);
			versaoLayout.put("enviNFe", versao);
			versaoLayout.put("retEnviNFe", versao);
			versaoLayout.put("procNFe", versao);

			versao = "1.11";
			versaoLayout.put("consReciNFe", versao);
			versaoLayout.put("retconsReciNFe", versao);
		
		}else{   // versoes anteriores a 2.04

			versao = "1.10";
			versaoLayout.put("NFe", versao);
			versaoLayout.put("enviNFe", versao);
			versaoLayout.put("retEnviNFe", versao);
			versaoLayout.put("procNFe", versao);
			versaoLayout.put("consReciNFe", versao);
			versaoLayout.put("retconsReciNFe", versao);
		}
		
		// The services from here on get the same version whatever the company's NF-e version is.
		versao = "1.07";
		versaoLayout.put("cancNFe", versao);
		versaoLayout.put("retCancNFe", versao);
		versaoLayout.put("procCancNFe", versao);
		
		versaoLayout.put("inutNFe", versao);
		versaoLayout.put("retInutNFe", versao);
		versaoLayout.put("procInutNFe", versao);
		
		versaoLayout.put("consSitNFe", versao);
		versaoLayout.put("retconsSitNFe", versao);
		
		versaoLayout.put("consStatServ", versao);
		versaoLayout.put("retConsStatServ", versao);
		
		versao = "1.01";
		versaoLayout.put("consCad", versao);
		versaoLayout.put("retConsCad", versao);
		
		versaoLayout.put("cadEmiDFe", versao);
		versaoLayout.put("atuCadEmiDFe", versao);
		versaoLayout.put("retAtuCadEmiDFe", versao);
		
		
		// DPEC
		versao = "1.01";
		versaoLayout.put("consDPEC", versao);
		versaoLayout.put("envDPEC", versao);
		
		return versaoLayout.get(versaoServico);
	}
	
	/**
	 * testes manuais da validacao de serie.
	 * 
	 */
	public static void main(String[] args) throws Exception {
		// "001" has a leading zero, so this first call throws and main stops before the later
		// calls.
		System.out.println(getSerieValidada("001","teste"));
		System.out.println(getSerieValidada("900","teste2"));
		System.out.println(getSerieValidada("A","teste3"));
		System.out.println(getSerieValidada("A01","teste3"));
	}
	
	
	/**
	 * metodo traz a string sem espacos, parenteses, etc.
	 * 
	 *
	 */
	
	public static String modificaStrVersao(String str){
		
		// Trims, removes spaces, turns "(" into "-", removes ")", and then caps the result at 20
		// characters. Example: " 1.0 (beta) " becomes "1.0-beta".
		String result = str.trim();
		StringBuffer bufStr = new StringBuffer(result);
		
		StringUtils.replaceString(" ", "", bufStr, true);
		StringUtils.replaceString("(", "-", bufStr, true);
		StringUtils.replaceString(")", "", bufStr, true);
		
		if (bufStr.toString().length() > 20){
			result = bufStr.toString().substring(0,20);
		}else{
			result = bufStr.toString();
		}
		
		return result;
	}
	
	
	/**
	 * Metod para preencher nome do NameSpace
	 * 
	 * 
	 */
	public static String preencheNameSpace(String s, String tagSemNameSpace, String tagNameSpace){
		// String.replaceAll treats tagSemNameSpace as a regular expression. In tagNameSpace, "$"
		// and "\" have special meaning, so tags containing those characters change the outcome.
		return s.replaceAll(tagSemNameSpace, tagNameSpace);
	}

	
	/**
	 * Removes both CR and LF, so a CRLF pair vanishes entirely instead of becoming a space.
	 */
	public static String retiraQuebraLinha(String s){
		StringBuffer buf = new StringBuffer(s);
		StringUtils.replaceString("\n", "", buf, true);
		StringUtils.replaceString("\r", "", buf, true);
		
		return buf.toString();
	}
	
	/**
	 * Verifica se existe a permissao de NFE cadastrada.
	 */
	public static boolean temPermissaoNFE() throws Exception{
		ResultSet rsPermissao = null;
		
		JdbcWrapper jdbcWrapper = null;
		
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			StringBuffer sqlBuf = new StringBuffer();
			
			// Only the existence of a matching row matters; the selected TIPOACESSO value is never
			// read.
			sqlBuf.append("SELECT TIPOACESSO ");
			sqlBuf.append("FROM TSIPER ");
			sqlBuf.append("WHERE CODGRUPO = '0' ");
			sqlBuf.append("AND PERMISSAO = ");
			sqlBuf.append(":PERMISSAO ");
			sqlBuf.append("AND CODUSU = 0 ");
			
			NativeSql quePermissao = new NativeSql(jdbcWrapper);
			
			quePermissao.appendSql(sqlBuf.toString());
			// The permission code is bound as the named parameter :PERMISSAO, not concatenated
			// into the SQL text.
			quePermissao.setNamedParameter("PERMISSAO", 464440);
			
			rsPermissao = quePermissao.executeQuery();
			// Returning from inside try still runs the finally block, which closes both the result
			// set and the session.
			if (rsPermissao.next()) {
				return true;
			}
		} finally {
			if (rsPermissao != null)
				rsPermissao.close();
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		
		return false;
	}
	
	public static String trocaCaracterAcentuado(String str) {
		// Replaces each accented character with its plain counterpart from the parallel table.
		// Example: "ação" becomes "acao".
		StringBuffer buf = new StringBuffer(str);
		for (int j = 0; j < caracterAcetuado.length; j++) {
			StringUtils.replaceString(caracterAcetuado[j], caracterSemAcento[j], buf, true);
		}
		return buf.toString();
	}
	
	/**
	 * 
	 * metodo que troca o caracter invalido por espaco.
	 * 
	 */
	public static String trocaCaracterPorEspaco(String str){
		// With keepLineFeed false, CR and LF are turned into spaces as well.
		return trocaCaracterPorEspaco(str, false);
	}
	
	/**
	 * 
	 * metodo que troca o caracter invalido por espaco, podendo manter as quebras de linha.
	 * 
	 */
	public static String trocaCaracterPorEspaco(String str, boolean keepLineFeed){
		// The steps run in order: trim, strip accents, StringUtils.removerCaracteresEspeciais, the
		// fixed replacements below, and finally merging of double spaces.
		if (str == null)
			return null;
		
		String result = str.trim();
		result = trocaCaracterAcentuado(result);
		
		StringBuffer bufStr = new StringBuffer();
		// If removerCaracteresEspeciais throws, only the stack trace is printed. bufStr stays
		// empty, so the method returns "".
		try {
			bufStr.append(StringUtils.removerCaracteresEspeciais(result));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Markup characters are dropped outright. The escapes that follow turn a set of Latin-1
		// symbols into a space, a period or nothing. The apostrophe becomes a space.
		StringUtils.replaceString("&", "", bufStr, true);
		StringUtils.replaceString(">", "", bufStr, true);
		StringUtils.replaceString("<", "", bufStr, true);
		StringUtils.replaceString("\u00b9", " ", bufStr, true);
		StringUtils.replaceString("\u00b2", " ", bufStr, true);
		StringUtils.replaceString("\u00b3", " ", bufStr, true);
		StringUtils.replaceString("\u00a3", " ", bufStr, true);
		StringUtils.replaceString("\u00a2", " ", bufStr, true);
		StringUtils.replaceString("\u00ac", " ", bufStr, true);
		StringUtils.replaceString("\u00a7", " ", bufStr, true);
		StringUtils.replaceString("\u00aa", ".", bufStr, true);
		StringUtils.replaceString("\u00ba", ".", bufStr, true);
		StringUtils.replaceString("\u00b0", ".", bufStr, true);
		StringUtils.replaceString("\u00a8", "", bufStr, true);
		StringUtils.replaceString("\u00bf", "", bufStr, true);
		StringUtils.replaceString("#$1E", " ", bufStr, true);
		StringUtils.replaceString("\u00b4", " ", bufStr, true);
		StringUtils.replaceString("'", " ", bufStr, true);
		
		// A CRLF pair becomes two spaces here, and the next step merges them.
		if (!keepLineFeed) {
			StringUtils.replaceString("\n", " ", bufStr, true);
			StringUtils.replaceString("\r", " ", bufStr, true);
		}
		
		// Runs last so that spaces created by the earlier replacements are merged too. Example:
		// "a\r\nb" becomes "a  b" and then "a b". The result is not trimmed again, so a symbol at
		// either end can leave a trailing or leading space.
		StringUtils.replaceString("  ", " ", bufStr, true);
		
		result = bufStr.toString();
		return result;
	}
	
	/**
	 * 
	 * Verifica se a nota existe, e NF-e e possui itens.
	 * 
	 */
	public static boolean validarNotaNFe(int nuNota) throws Exception {
		PersistentLocalEntity cabNotaEntity = null;
		DynamicVO cabVO = null;
		// Any failure while loading the header, such as a missing note, makes the method return
		// false instead of throwing.
		try {
			cabNotaEntity = (PersistentLocalEntity) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(
					"CabecalhoNota", new Object[] { BigDecimalUtil.valueOf(nuNota) });
			cabVO = (DynamicVO) cabNotaEntity.getValueObject();
		} catch (Exception e) {
			return false;
		}

		if (cabVO == null) return false;

		// ComercialUtils.ehNFE decides from the header alone whether this is an NF-e.
		boolean ehNFE = ComercialUtils.ehNFE(cabVO);

		if (!ehNFE) // nao e NFE
		return false;

		// verifica se tem itens
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { BigDecimal.valueOf(nuNota) });
		Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		if (itens.isEmpty()) return false;

		return true;
	}
	
	
	
	/**
	 * Follows the same steps as validarNotaNFe but tests the header with ComercialUtils.ehCTE. A
	 * lookup failure, a non-CT-e header or a note without items all give false.
	 */
	public static boolean validarNotaCTe(int nuNota) throws Exception {
		PersistentLocalEntity cabNotaEntity = null;
		DynamicVO cabVO = null;
		try {
			cabNotaEntity = (PersistentLocalEntity) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(
					"CabecalhoNota", new Object[] { BigDecimalUtil.valueOf(nuNota) });
			cabVO = (DynamicVO) cabNotaEntity.getValueObject();
		} catch (Exception e) {
			return false;
		}

		if (cabVO == null) return false;

		boolean ehCTE = ComercialUtils.ehCTE(cabVO);

		if (!ehCTE) // nao e CTE
		return false;

		// verifica se tem itens
		FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { BigDecimal.valueOf(nuNota) });
		Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
		if (itens.isEmpty()) return false;

		return true;
	}
	
	
	/**
	 * Verifica se uma NFE foi cancelada retornando um boolean.
	 * 
	 */
	public static boolean verificarNFeCancelada(int nuNota) throws Exception{
		
		PersistentLocalEntity canNotaEntity = null;
		DynamicVO canNotaVO = null;
		
		// Only the first NotaCancelada row the finder returns is examined.
		Collection<?> canceladasEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder( 
				new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[]{ BigDecimalUtil.valueOf(nuNota) }) );
		
		if ( canceladasEntity==null || canceladasEntity.isEmpty() )
			return false;
		
		canNotaEntity =(PersistentLocalEntity)canceladasEntity.iterator().next();
		canNotaVO = (DynamicVO)canNotaEntity.getValueObject();
		
		// Returns true only when a cancellation row exists, its CHAVENFE is non-empty, and the
		// company's NFE flag is neither null nor "0".
		boolean naoTemChaveNFe = canNotaVO.asString("CHAVENFE")==null || "".equals(canNotaVO.asString("CHAVENFE"));
		if(naoTemChaveNFe) return false;
		
		// verifica se trata sobre empresa com NFE. 
		boolean empNaoTemNFe = canNotaVO.asString("CabecalhoNota.Empresa.EmpresaFinanceiro.NFE")==null || 
		"0".equals(canNotaVO.asString("CabecalhoNota.Empresa.EmpresaFinanceiro.NFE"));
		if(empNaoTemNFe) return false;
		
		return true;
	}
	
	/**
	 * Passes a null dadosBarramento, so no liberacoes are added and only the report's own
	 * impressions are used.
	 */
	public static void montaResultado(ServiceContext serviceCtx, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) throws Exception{
		montaResultado(serviceCtx,relatorioServicosNfe,null);
	}
	
	
	
	
	public static void montaResultado(ServiceContext serviceCtx, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, BarramentoRegra.DadosBarramento dadosBarramento) throws Exception{
		// Children are appended to the body in this order: usuarios, avisos, liberacoes, servicos,
		// impressoes. Every step except usuarios adds nothing when it has no data.
		Element response = serviceCtx.getBodyElement();
		
		setUsuarioLogado(response);
		
		addMensagensNFe(relatorioServicosNfe, response);
		
		addLiberacoes(dadosBarramento, response);
		
		addRetornoServicos(relatorioServicosNfe, response);
		
		addImpressoes(relatorioServicosNfe, dadosBarramento, response);
		
	}
	
	
	

	private static void addImpressoes(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, BarramentoRegra.DadosBarramento dadosBarramento,
			Element response) {
		
		Collection<ImpressaoSolicitada> impressoesSolicitadas = relatorioServicosNfe.getImpressoesSolicitadas();
		
		if (dadosBarramento != null){
			// Merges the bus's impressions into the collection obtained from the report before
			// building the element.
			impressoesSolicitadas.addAll(dadosBarramento.getImpressoesSolicitadas());
			
		}
		
		if (!impressoesSolicitadas.isEmpty()){
			
			Element impressoes = ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
			// If the response already holds an element with the same name, the new children are
			// merged into it. Otherwise the whole element is added, so the response never ends up
			// with two sibling elements of that name.
			if (response.getChild(impressoes.getName()) != null) {
				Element impressoesResponse = response.getChild(impressoes.getName());
				
				for (Iterator<Element> ite = impressoes.getChildren().iterator(); ite.hasNext();) {
					Element elem = (Element) ite.next();
					
					// JDOM's getChildren list is live. Cloning lets the copy be attached elsewhere
					// without removing elem from the list being iterated, which would otherwise
					// break the iterator.
					elem = (Element) elem.clone();
					impressoesResponse.addContent(elem.detach());
				}
			} else {
				response.addContent(impressoes);
			}
		}
		
		
	}

	private static void addRetornoServicos(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, Element response) {
		Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> retornoServicos = relatorioServicosNfe.getResultadoServico();
		
		// Results from every service key are flattened into a single "servicos" element, in the
		// map's iteration order.
		if (!retornoServicos.isEmpty()){
			Element servicosEl = new Element("servicos");
			
			for (Integer chaveServico : retornoServicos.keySet()) {
				Collection<ServicosNFeHelper.ResultadoServico> resultados = retornoServicos.get(chaveServico);
				
				for (ServicosNFeHelper.ResultadoServico resultadoServico : resultados){
					
					Element servicoEl = new Element("servico");
					
					// An entry described as "Resultado" puts its value in titulo and gets no valor
					// attribute. Every other entry carries both its description and its value.
					if(resultadoServico.getDescricao().equals("Resultado")){
						servicoEl.setAttribute("titulo", resultadoServico.getValor());
					}else{
						servicoEl.setAttribute("titulo", resultadoServico.getDescricao());
						servicoEl.setAttribute("valor", resultadoServico.getValor());
						
					}
					
					servicosEl.addContent(servicoEl);
				}		
			}
			
			response.addContent(servicosEl);

			
		}
		
	}

	private static void addLiberacoes(BarramentoRegra.DadosBarramento dadosBarramento, Element response) throws Exception {
		// The element is added only when bus data exists and it has pending liberacoes.
		if ((dadosBarramento != null) && !dadosBarramento.getLiberacoesSolicitadas().isEmpty()) {
			response.addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(dadosBarramento.getLiberacoesSolicitadas()));
		}
		
	}

	private static void addMensagensNFe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, Element response) {
		Map<BigDecimal, String> avisos = relatorioServicosNfe.getAvisos();
		
		if (!avisos.isEmpty()){
			Element avisosElem = new Element("avisos");
			
			// Produces one aviso per note number, with the number in the nunota attribute and the
			// message as the element text.
			for (BigDecimal numeroNota : avisos.keySet()) {
				String mensagem = avisos.get(numeroNota);
				
				Element msgElem = new Element("aviso");
				XMLUtils.setAttibuteValue(msgElem, "nunota", numeroNota);
				XMLUtils.setText(msgElem, mensagem);
				
				avisosElem.addContent(msgElem);
			}
			
			response.addContent(avisosElem);
		}
		
		
	}
	
	private static void setUsuarioLogado(Element response) throws PersistenceException {
		Element usuariosElem = new Element("usuarios");
		
		Element usuarioElement = new Element("usuario");
		// The user code comes from the session property "usuario_logado". This element is added on
		// every montaResultado call.
		XMLUtils.setAttibuteValue(usuarioElement, "codUsuLogado", JapeSessionContext.getRequiredProperty("usuario_logado"));
		
		usuariosElem.addContent(usuarioElement);
		
		response.addContent(usuariosElem);
	}
	
	public static boolean isGerenteEstoque(BigDecimal usuario) throws Exception {
		// User 0 is accepted at once, without a database lookup.
		if (usuario.intValue() == 0) return true;

		DynamicVO usuVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",
				new Object[] { usuario });

		String contaAcesso = usuVO.asString("CONTACESSO");
		// A CONTACESSO that StringUtils.getEmptyAsNull maps to null becomes "", so indexOf below
		// never sees null.
		contaAcesso = StringUtils.getEmptyAsNull(contaAcesso) == null ? "" : contaAcesso;

		// Any "E" in the access string qualifies. For example, "AE" returns true.
		if (contaAcesso.indexOf("E") != -1) return true; // se possui gerenciamento de estoque

		return false;
	}
	
	/**
	 * Maps single-letter NF-e status codes to their display text. It is filled once in the static
	 * block below.
	 */
	private static final Map<String,String> DESCRICAO_STATUS_NFE = new HashMap<String,String>();
	
	static{
		
		DESCRICAO_STATUS_NFE.put("A", "Aprovada");
		DESCRICAO_STATUS_NFE.put("D", "Denegada");
		DESCRICAO_STATUS_NFE.put("E", "Aguardando autorização");
		DESCRICAO_STATUS_NFE.put("I", "Enviada");
		DESCRICAO_STATUS_NFE.put("L", "Lote rejeitado");
		DESCRICAO_STATUS_NFE.put("N", "Não enviada");
		DESCRICAO_STATUS_NFE.put("P", "Pendente de retorno");
		DESCRICAO_STATUS_NFE.put("R", "Aguardando correção");
		DESCRICAO_STATUS_NFE.put("V", "Com erro de validação");
		DESCRICAO_STATUS_NFE.put("S", "Enviada EPEC");
		
	}

	public static String getDescricaoStatusNFe(String status) {
		String statusRet = DESCRICAO_STATUS_NFE.get(status);
		
		// An unknown or null status yields "" rather than null, because HashMap.get(null) simply
		// returns null.
		if(statusRet==null) statusRet="";
		
		return statusRet;
	}


	public static String getPathLogotipoDanfe(DynamicVO notaVO) {
		
		String arquivoLogoPath = null;
		File arquivoLogoMeldariaW;
		
		// Returns the canonical path of the company's DANFE logo file, or null when the field is
		// empty.
		if (!StringUtils.isEmpty(notaVO.asString("Empresa.EmpresaFinanceiro.LOGODANFE"))) {
			
			try {
					
					arquivoLogoMeldariaW = ArquivoModeloUtils.getFile(notaVO.asString("Empresa.EmpresaFinanceiro.LOGODANFE"));
					arquivoLogoPath = arquivoLogoMeldariaW.getCanonicalPath();
				
			} catch (Exception e1) {
				//arquivoLogoPath fica nulo
			}
	
		}
		
		return arquivoLogoPath;
	}
	
	
	
	/**
	 * Retorna o primeiro infCad cuja situacao (cSit) seja diferente de 0.
	 * Caso todos tenham situacao 0, retorna o ultimo.
	 */
	public static Element getInfCadPesquisaSefaz(Element infCons){
		List<Element> listInfCad = new ArrayList<Element>(); 
		Element infCad = null;
		// Only infCad children in Constants.NAMESPACE are considered. With none, infCad stays null
		// and null is returned.
		listInfCad = infCons.getChildren("infCad", Constants.NAMESPACE);
		String cSit;
		if (listInfCad.size() > 0) {
			for (Iterator it = listInfCad.iterator(); it.hasNext();) {
				Element inf = (Element) it.next();
				cSit = XMLUtils.SimpleXPath.getNodeText(inf, ".//cSit");
				infCad = inf;
				// Any cSit text other than "0" stops the scan. For example, with cSit values 0, 1,
				// 0, the second element is returned.
				if(!"0".equals(cSit)){
					return infCad;
				}
			}
		}
		
		return infCad;
	}
	
	/**
	 * trata se devera ser possivel cancelar notas com protocolo quando fora do prazo de cancelamento
	 */
	public static boolean ehPossivelCancelarComProtocolo(BigDecimal qtdHorasNeg, BigDecimal prazoRegCancelamento, BigDecimal prazoTolCancelamento, boolean temDenunciaEspontanea)throws Exception{
		
		// All three conditions must hold, and both time limits are strict, compared as doubles.
		// Example: 30 hours against limits of 24 and 24, with a denuncia, gives true. Exactly 24
		// hours gives false.
		if(qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue() && 
		   qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue() && 
		   temDenunciaEspontanea){
			return true;
		}
		
		return false;
	}

	
	/**
	 * Grava a ocorrencia no acompanhamento da nota, em transacao autonoma.
	 */
	public static void salvarAcompanhamentoNota(final BigDecimal nuNota, final String ocorrencia) throws Exception{
		// SimpleDateFormat is built per call and captured by the anonymous class, which is why it
		// is declared final.
		final DateFormat hhmmss = new SimpleDateFormat("HHmmss");
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody(){
			public Object run() throws Exception{
				
				PersistentLocalEntity actEntity = null;
				DynamicVO actVO = null;
				
				// The record key is the note, sequence 0, today's date and the current time as an
				// HHmmss number. For example, 09:05:07 gives "090507", which becomes 90507.
				Timestamp hoje = new Timestamp(TimeUtils.getToday());
				BigDecimal hora = BigDecimalUtil.valueOf(hhmmss.format(new Date()));

				try{
					actEntity = (PersistentLocalEntity) dwfFacade.findEntityByPrimaryKey("AcompanhamentoNota",
							new Object[] { nuNota, BigDecimal.ZERO, hoje, hora });
					actVO = (DynamicVO) actEntity.getValueObject();
				}catch(FinderException e){
					actVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");
					actVO.setProperty("NUNOTA", nuNota);
					actVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
					actVO.setProperty("DHOCOR", hoje);
					actVO.setProperty("HRACT", hora);
				}
				
				StringBuffer msg = new StringBuffer();
				msg.append(ocorrencia);
				
				// Earlier occurrences stay first, followed by a dashed separator line, and the new
				// occurrence is appended after them.
				if(actVO.asString("OCORRENCIAS")!=null)
					msg.insert(0, actVO.asString("OCORRENCIAS")+"\n---------------\n");
				
				actVO.setProperty("OCORRENCIAS", msg.toString());
				
				// actEntity is null only when the finder failed, so a new row is created.
				// Otherwise the existing entity receives the updated text.
				if(actEntity==null){
					dwfFacade.createEntity("AcompanhamentoNota", (EntityVO) actVO);
				}else{
					actEntity.setValueObject((EntityVO) actVO);
				}
				return null;
			}
		});
	}
	
}
