/*
 * Holds the settings for a spreadsheet import or export: the dimension list and its detail entry,
 * the period labels, a JSON structure, the file name, the temporary folder and the uploaded
 * FileItem, plus metadata about the goal and the period. getColunasPeriodo builds the period
 * labels for a PERIODO_* code, and the caller stores them with setPeriodos. getIndexPeriodo and
 * getPeriodosReordenados then search and rotate that stored list, so setPeriodos must be called
 * before either of them.
 */
package br.com.meldaria.modelcore.util.impoexpoplanilha;

import com.google.gson.JsonArray;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItem;

public class ImportExportConfig {

	private boolean usaAbaPorDimensao;
	/**
	 * Never set directly by setDimensoes's caller. setDimensoes fills it with the first dimension
	 * flagged usarComoDetalhe.
	 */
	private DTO_Dimensao dimensaoDetalharPor;
	private List<DTO_Dimensao> dimensoes;
	/**
	 * Null until setPeriodos is called. getIndexPeriodo and getPeriodosReordenados dereference it
	 * without a null check.
	 */
	private List<String> periodos;
	private JsonArray estrutura;
	private String nomeArquivo;

	private String tipoMeta;
	private String periodo;
	private String ano;
	private String expression;

	private File tempFolder;
	private FileItem arquivoImportacao;

	private Integer dataInicialPlanejamento;
	private BigDecimal codMeta;
	private int tipoPeriodo;
	/**
	 * These codes are the values getColunasPeriodo switches on. Codes below 4 or above 9 are not
	 * listed.
	 */
	public static final int PERIODO_MENSAL = 4;
	public static final int PERIODO_BIMESTRAL = 5;
	public static final int PERIODO_TRIMESTRAL = 6;
	public static final int PERIODO_QUADRIMESTRAL = 7;
	public static final int PERIODO_SEMESTRAL = 8;
	public static final int PERIODO_ANUAL = 9;


	public static final String FORMATO_XLSX = ".xlsx";
	/**
	 * Not read within this class.
	 */
	public static final String ABA_UNICA = "abaUnica";

	public ImportExportConfig() {}


	/**
	 * Builds a new list of labels for a periodicity code. The count depends on the code: 12
	 * months, 6 bimestres, 4 trimestres, 3 quadrimestres, 2 semestres or one "Anual". For example,
	 * 6 gives "1º trimestre" through "4º trimestre". The local list shadows the periodos field, so
	 * the field is not changed.
	 */
	public List<String> getColunasPeriodo(int periodicidade) {

		StringBuilder sb = null;
		List<String> periodos = new ArrayList<String>();

		switch (periodicidade) {
		case ImportExportConfig.PERIODO_MENSAL:
			periodos.add("Janeiro");
			periodos.add("Fevereiro");
			periodos.add("Março");
			periodos.add("Abril");
			periodos.add("Maio");
			periodos.add("Junho");
			periodos.add("Julho");
			periodos.add("Agosto");
			periodos.add("Setembro");
			periodos.add("Outubro");
			periodos.add("Novembro");
			periodos.add("Dezembro");
			break;

		case ImportExportConfig.PERIODO_BIMESTRAL:
			// The label number is i + 1, so labels are numbered from 1 while the loop counts from
			// 0.
			for(int i = 0; i < 6; i++) {
				sb = new StringBuilder();
				sb.append(i + 1).append("º bimestre");
				periodos.add(sb.toString());
			}
			break;

		case ImportExportConfig.PERIODO_TRIMESTRAL:
			for(int i = 0; i < 4; i++) {
				sb = new StringBuilder();
				sb.append(i + 1).append("º trimestre");
				periodos.add(sb.toString());
			}
			break;

		case ImportExportConfig.PERIODO_QUADRIMESTRAL:
			for(int i = 0; i < 3; i++) {
				sb = new StringBuilder();
				sb.append(i + 1).append("º quadrimestre");
				periodos.add(sb.toString());
			}
			break;

		case ImportExportConfig.PERIODO_SEMESTRAL:
			for(int i = 0; i < 2; i++) {
				sb = new StringBuilder();
				sb.append(i + 1).append("º semestre");
				periodos.add(sb.toString());
			}
			break;

		case ImportExportConfig.PERIODO_ANUAL:
			periodos.add("Anual");
			break;

		// Any code not listed falls back to the same twelve monthly labels as PERIODO_MENSAL.
		default:
			periodos.add("Janeiro");
			periodos.add("Fevereiro");
			periodos.add("Março");
			periodos.add("Abril");
			periodos.add("Maio");
			periodos.add("Junho");
			periodos.add("Julho");
			periodos.add("Agosto");
			periodos.add("Setembro");
			periodos.add("Outubro");
			periodos.add("Novembro");
			periodos.add("Dezembro");
			break;
		}
		return periodos;
	}

	public FileItem getArquivoImportacao() {
		return arquivoImportacao;
	}

	public void setArquivoImportacao(FileItem arquivoImportacao) {
		this.arquivoImportacao = arquivoImportacao;
	}

	public String getTipoMeta() {
		return tipoMeta;
	}

	public void setTipoMeta(String tipoMeta) {
		this.tipoMeta = tipoMeta;
	}

	public boolean isUsaAbaPorDimensao() {
		return usaAbaPorDimensao;
	}

	public void setUsaAbaPorDimensao(boolean usaAbaPorDimensao) {
		this.usaAbaPorDimensao = usaAbaPorDimensao;
	}

	public JsonArray getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(JsonArray estrutura) {
		this.estrutura = estrutura;
	}

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public File getTempFolder() {
		return tempFolder;
	}

	public void setTempFolder(File tempFolder) {
		this.tempFolder = tempFolder;
	}

	public List<DTO_Dimensao> getDimensoes() {
		if(dimensoes == null){
			dimensoes = new ArrayList<DTO_Dimensao>();
		}
		return dimensoes;
	}

	/**
	 * Scans the list in order and keeps only the first entry flagged usarComoDetalhe, stopping at
	 * the break. If no entry is flagged, the previous dimensaoDetalharPor is kept rather than
	 * cleared. The list must not be null, because size() is called before it is stored.
	 */
	public void setDimensoes(List<DTO_Dimensao> dimensoes) {

		for(int dimensao = 0; dimensao < dimensoes.size(); dimensao++) {
			if(dimensoes.get(dimensao).isUsarComoDetalhe()) {
				this.setDimensaoDetalharPor(dimensoes.get(dimensao));
				break;
			}
		}

		this.dimensoes = dimensoes;
	}

	public DTO_Dimensao getDimensaoDetalharPor() {
		return dimensaoDetalharPor;
	}

	public void setDimensaoDetalharPor(DTO_Dimensao dimensaoDetalharPor) {
		this.dimensaoDetalharPor = dimensaoDetalharPor;
	}

	/**
	 * Linear search using equals. Returns the position of the first match, or -1 when none
	 * matches. For example, with the monthly labels, "Março" gives 2.
	 */
	public Integer getIndexPeriodo(String periodoAtual) {
		Integer index = -1;

		for(int i = 0; i < this.periodos.size(); i++) {
			if(periodos.get(i).equals(periodoAtual)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Rotates the stored labels so that the one at indexOrdenador comes first. With four
	 * trimestres and index 1, the result is 2º, 3º, 4º, 1º. Valid indexes run from 0 to size; both
	 * 0 and size return the original order. The -1 from getIndexPeriodo makes subList throw
	 * IndexOutOfBoundsException.
	 */
	public List<String> getPeriodosReordenados(int indexOrdenador) {
		// Copia para não alterar a lista de períodos original
		List<String> novaLista = new ArrayList<String>(periodos.subList(indexOrdenador, periodos.size()));
		// Appends the head that was cut off. It is read through a subList view and copied into the
		// new list.
		novaLista.addAll(periodos.subList(0, indexOrdenador));
		return novaLista;
	}

	public List<String> getPeriodos() {
		return periodos;
	}


	public void setPeriodos(List<String> periodos) {
		this.periodos = periodos;
	}

	public Integer getDataInicialPlanejamento() {
		return dataInicialPlanejamento;
	}

	public void setDataInicialPlanejamento(Integer dataInicialPlanejamento) {
		this.dataInicialPlanejamento = dataInicialPlanejamento;
	}

	public String getPeriodo() {
		return periodo;
	}

	public void setPeriodo(String periodo) {
		this.periodo = periodo;
	}

	public String getAno() {
		return ano;
	}

	public void setAno(String ano) {
		this.ano = ano;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public int getTipoPeriodo() {
		return tipoPeriodo;
	}

	public void setTipoPeriodo(int tipoPeriodo) {
		this.tipoPeriodo = tipoPeriodo;
	}

	public BigDecimal getCodMeta() {
		return codMeta;
	}

	public void setCodMeta(BigDecimal codMeta) {
		this.codMeta = codMeta;
	}


}
