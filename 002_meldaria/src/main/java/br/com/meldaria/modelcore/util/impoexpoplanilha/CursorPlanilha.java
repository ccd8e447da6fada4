/*
 * Carries the reading position for a worksheet being read: a CellReference anchor, the current
 * XSSFSheet and Row, the period column index, two behaviour flags and the ordered DTO_Dimensao
 * columns to read. All setters store their argument directly, so the state is shared by whoever
 * fills in and reads the cursor. Starting offsets come from the anchor and fall back to 0 when it
 * is absent.
 */
package br.com.meldaria.modelcore.util.impoexpoplanilha;

import java.util.LinkedList;

import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class CursorPlanilha {
	
	
	/**
	 * The anchor that getLinhaInicial and getColunaReferencia read. When it is null, both return
	 * 0.
	 */
	private CellReference dimensaoReferencia;
	private Row currentRow;
	private XSSFSheet currentSheet;

	private int periodoColumnIndex;
	private boolean permiteColunaCodigoComoTexto;
	private boolean usaAbasPorDimensao;
	private LinkedList<DTO_Dimensao> colunasLeitura;

	// Para definição do percurso de leitura.
	public static final String LER_ENTIDADE_CAB = "EC";
	/**
	 * None of these path codes is read within this class.
	 */
	public static final String LER_DETALHE_LINHA = "DL";
	public static final String LER_TODOS_LINHA = "TL";

	/**
	 * Returns the anchor's zero-based row when it is set and not negative, otherwise 0. For
	 * example, CellReference("C5") gives 4.
	 */
	public int getLinhaInicial() {
		if(dimensaoReferencia != null && dimensaoReferencia.getRow() > -1) {
			return dimensaoReferencia.getRow();
		}else {
			return 0;
		}
	}

	/**
	 * The column counts only when the row is also valid. A reference with row -1 yields 0 even
	 * when its column is set; "C5" gives 2.
	 */
	public int getColunaReferencia() {
		if(dimensaoReferencia != null && dimensaoReferencia.getRow() > -1 && dimensaoReferencia.getCol() > -1) {
			return dimensaoReferencia.getCol();
		}else {
			return 0;
		}
	}

	/**
	 * Created lazily as an empty LinkedList, so this never returns null unless a caller passes
	 * null to the setter.
	 */
	public LinkedList<DTO_Dimensao> getColunasLeituraEntidades() {
		if(colunasLeitura == null) colunasLeitura = new LinkedList<DTO_Dimensao>();
		return colunasLeitura;
	}

	public void setColunasLeituraEntidades(LinkedList<DTO_Dimensao> colunasLeitura) {
		this.colunasLeitura = colunasLeitura;
	}

	public CellReference getDimensaoReferencia() {
		return dimensaoReferencia;
	}

	public void setDimensaoReferencia(CellReference dimensaoReferencia) {
		this.dimensaoReferencia = dimensaoReferencia;
	}

	public Row getCurrentRow() {
		return currentRow;
	}

	public void setCurrentRow(Row currentRow) {
		this.currentRow = currentRow;
	}

	public int getPeriodoColumnIndex() {
		return periodoColumnIndex;
	}

	public void setPeriodoColumnIndex(int periodoColumnIndex) {
		this.periodoColumnIndex = periodoColumnIndex;
	}

	public XSSFSheet getCurrentSheet() {
		return currentSheet;
	}

	public void setCurrentSheet(XSSFSheet currentSheet) {
		this.currentSheet = currentSheet;
	}

	public boolean isPermiteColunaCodigoComoTexto() {
		return permiteColunaCodigoComoTexto;
	}

	public void setPermiteColunaCodigoComoTexto(boolean permiteColunaCodigoComoTexto) {
		this.permiteColunaCodigoComoTexto = permiteColunaCodigoComoTexto;
	}

	public boolean isUsaAbasPorDimensao() {
		return usaAbasPorDimensao;
	}

	public void setUsaAbasPorDimensao(boolean usaAbasPorDimensao) {
		this.usaAbasPorDimensao = usaAbasPorDimensao;
	}


}
