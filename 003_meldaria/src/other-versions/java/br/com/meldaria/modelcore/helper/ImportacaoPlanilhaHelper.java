/*
 * Helpers for importing a spreadsheet that was uploaded earlier and kept in the HTTP session. A
 * caller opens the stored file, loads it as a POI workbook, checks that the header row names each
 * expected column at its position, and then reads the following rows into maps. Each map is keyed
 * by table column name, with values converted to text or BigDecimal as each Coluna asks. Warning
 * messages collected in the JapeSession through addMensagem are later written to the service
 * response as "avisos" by montaResultado.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jdom.Element;

@SuppressWarnings("unused")
public class ImportacaoPlanilhaHelper {
	private static final int COL_TYPE_STRING = 0;
	private static final int COL_TYPE_NUMERIC = 1;

	private static final String MENSAGENS_IMPORTACAO = "MENSAGENS_IMPORTACAO";

	/**
	 * The file is read from the session of the current ServiceContext, not from the ctx argument.
	 * A missing entry means the upload has to be done again.
	 */
	public InputStream getInputStreamArquivoPlanilha(ServiceContext ctx, String chaveSessao) throws Exception {
		HttpSession session = ServiceContext.getCurrent().getHttpRequest().getSession();
		FileItem arquivo = (FileItem) session.getAttribute(chaveSessao);

		if (arquivo == null) {
			throw new Exception("Arquivo de Origem não encontrado na sessão, portanto, deve ser importado novamente.");
		}

		return arquivo.getInputStream();
	}

	/**
	 * WorkbookFactory detects the format from the stream. Any failure is printed and replaced by a
	 * user-facing message without the original cause attached.
	 */
	public Workbook carregarPlanilha(InputStream arquivoPlanilha) throws Exception {
		Workbook workBook = null;

		try {
			workBook = WorkbookFactory.create(arquivoPlanilha);
		} catch (Exception e) {
			Exception erro = new Exception("Não foi possivel carregar o Arquivo de Origem. Verifique se o mesmo é um arquivo do Excel (xls/xlsx) válido.");
			e.printStackTrace();
			throw erro;
		}

		return workBook;
	}

	/**
	 * numeroLinhaInicial is the zero-based header row. Each column's header cell must equal
	 * nomePlanilha after trimming, ignoring case. The first mismatch throws, with a generic
	 * message when ehKIA is set and a message giving the row and column counted from 1 otherwise.
	 */
	public void validarPosicaoColunas(Sheet planilha, int numeroLinhaInicial, List<Coluna> colunas, boolean ehKIA) throws Exception {
		Row linha = planilha.getRow(numeroLinhaInicial);
		if ((linha == null) || (!planilha.rowIterator().hasNext())) {
			if (ehKIA) {
				throw new Exception("Não foi possivel encontrar registro no arquivo de origem.\nVerifique se o Arquivo de Origem está correto.");
			}
			throw new Exception("Não foi possivel encontrar a linha de Cabeçalho/Header.\nVerifique se o Arquivo de Origem está correto.");
		}

		for(Coluna coluna : colunas) {
			
			
			Cell celula = linha.getCell(coluna.numero);
			if ((celula != null) && (((celula.toString()).trim()).equalsIgnoreCase(coluna.nomePlanilha))) {
				continue;
			}

			if (ehKIA) {
				throw new Exception("O Layout da planilha que está sendo importada não corresponde com o layout definido para importação. Verifique o layout.");
			}
			throw new Exception("A Coluna '" + coluna.nomePlanilha + "' deve estar na linha " + (++numeroLinhaInicial) + " coluna " + (++coluna.numero) + ".\nVerifique se o Arquivo de Origem está correto e corresponde ao Fornecedor selecionado.");
		}
	}

	public List<Map<String, Object>> getLinhasPlanilha(Sheet planilha, int numeroLinhaInicial, List<Coluna> colunas) throws Exception {
		List<Map<String, Object>> linhas = new ArrayList<Map<String,Object>>();

		// Data starts on the row after the header. getLastRowNum is inclusive, hence "<=". Missing
		// rows are skipped, and so are rows where every mapped cell is blank.
		numeroLinhaInicial++;
		for (int numeroLinha = numeroLinhaInicial; numeroLinha <= planilha.getLastRowNum(); numeroLinha++) {
			Row linhaPlanilha = planilha.getRow(numeroLinha);
			if (linhaPlanilha != null) {
				Map<String, Object> linha = getLinha(linhaPlanilha, colunas);
				if (!linha.isEmpty()) {
					linhas.add(linha);
				}

			}
		}

		return linhas;
	}

	public Map<String, Object> getLinha(Row linhaPlanilha, List<Coluna> colunas) {
		Map<String, Object> linha = new HashMap<String, Object>();
		
		
		for(Coluna coluna : colunas ) {
			
			
			// RETURN_BLANK_AS_NULL makes blank cells come back as null, so their column names are
			// left out of the map instead of being stored with a null value.
			Cell colunaPlanilha = linhaPlanilha.getCell(coluna.numero, Row.RETURN_BLANK_AS_NULL);
			
			Object valor = null;
			if (colunaPlanilha != null) {
				switch (coluna.tipo) {
					case COL_TYPE_STRING :
						try {
							valor = getStringValue(colunaPlanilha.toString());
						} catch (Exception ex) {
							IllegalArgumentException erro = new IllegalArgumentException("Linha " + linhaPlanilha.getRowNum() + " Coluna '" + coluna.nomePlanilha + "'\n\n" + "Não foi possivel converter o valor '" + colunaPlanilha.toString() + "' para o tipo Texto esperado.");
							erro.initCause(ex);
							throw erro;
						}
						break;
						
					case COL_TYPE_NUMERIC:

						try {
	                        // The cell's toString is parsed. A numeric cell holding 12 typically
	                        // reads "12.0", which yields BigDecimal 12.0. Text that is not a
	                        // number throws, and the error is rewrapped with the row and column.
	                        valor = getBigDecimalValue(colunaPlanilha.toString());
						} catch (Exception ex) {
							IllegalArgumentException erro = new IllegalArgumentException("Linha " + linhaPlanilha.getRowNum() + " Coluna '" + coluna.nomePlanilha + "'\n\n" + "Não foi possivel converter o valor '" + colunaPlanilha.toString() + "' para o tipo Númerico esperado.");
							erro.initCause(ex);
							throw erro;
						}
						break;
					
					// A tipo other than the two constants keeps the raw cell text.
					default:
						valor = colunaPlanilha.toString();
						break;
				}
				
	         	linha.put(coluna.nomeTabela, valor);

			}	
		}
		
		return linha;
	}


	public String getStringValue(Object value) throws Exception {
		String result = null;

		if (value != null) {
			result = String.valueOf(value);
		}

		return result;
	}

	/**
	 * The text goes through StringUtils.getEmptyAsNull, and only a non-null result is parsed.
	 * Otherwise null is returned.
	 */
	public BigDecimal getBigDecimalValue(Object value) throws Exception {
		BigDecimal result = null;

		if (value != null) {
			String valueAsString = StringUtils.getEmptyAsNull(value.toString());
			if (valueAsString != null) {
				result = new BigDecimal(valueAsString);
			}
		}

		return result;
	}

	/**
	 * Adds an "avisos" element with one "aviso" child per collected message to the response body.
	 * When nothing was collected, the response is left unchanged.
	 */
	public void montaResultado(ServiceContext ctx) throws Exception {
		Element responseElem = ctx.getBodyElement();

		@SuppressWarnings("unchecked")
		Collection<String> mensagens = (Collection<String>) JapeSession.getProperty(MENSAGENS_IMPORTACAO);
		
		if ((mensagens == null) || (mensagens.isEmpty())) {
			return;
		}

		Element avisosElem = new Element("avisos");
		for (String msg : mensagens) {
			Element msgElem = new Element("aviso");
			msgElem.addContent(msg);
			avisosElem.addContent(msgElem);
		}
		responseElem.addContent(avisosElem);
	}

	/**
	 * The list is created and stored on first use. Later calls add to that same stored collection,
	 * so no second put is needed.
	 */
	public void addMensagem(String msg) {
		@SuppressWarnings("unchecked")
		Collection<String> mensagens = (Collection<String>) JapeSession.getProperty(MENSAGENS_IMPORTACAO);
		if (mensagens == null) {
			mensagens = new ArrayList<String>();
			JapeSession.putProperty(MENSAGENS_IMPORTACAO, mensagens);
		}
		mensagens.add(msg);
	}


	/**
	 * Describes one expected column. numero is the zero-based cell index, nomePlanilha is the
	 * header text, nomeTabela is the key used in row maps, and tipo is one of the COL_TYPE
	 * constants.
	 */
	public static class Coluna {
		int numero;
		String nomePlanilha;
		String nomeTabela;
		int tipo;

		public Coluna(int numero, String nomePlanilha, String nomeTabela, int tipo) {
			this.numero = numero;
			this.nomePlanilha = nomePlanilha;
			this.nomeTabela = nomeTabela;
			this.tipo = tipo;
		}
	}

}
