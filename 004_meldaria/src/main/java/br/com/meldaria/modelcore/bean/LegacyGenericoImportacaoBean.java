/*
 * Holds one legacy import request: the uploaded FileItem, its file name and three Boolean options,
 * plus the process-tracking data inherited from DefaultProcessInfo. The static buildOf factory is
 * the intended way to create it. It fills the process id, type, user and timestamps so that a
 * background runner can read everything it needs from this one object. The remaining members are
 * plain accessors.
 */
package br.com.meldaria.modelcore.bean;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;

import org.apache.commons.fileupload.FileItem;

public class LegacyGenericoImportacaoBean extends DefaultProcessInfo {
	
	private String idProc;
	private String fileName;
	private Boolean isLogFinal;
	private Boolean isAtualizar;
	private Boolean isRegras;
	private FileItem fileItem;
	private Boolean inProgress;
	
	public static LegacyGenericoImportacaoBean buildOf(String fileName, Boolean isLogFinal, Boolean isAtualizar, Boolean isRegras, FileItem fileItem, BigDecimal codUsuario, String nomeUsu) throws Exception {
		LegacyGenericoImportacaoBean bean = new LegacyGenericoImportacaoBean();
		// The generated unique id is upper-cased and becomes the process identifier returned by
		// getIdProc.
		bean.idProc = UIDGenerator.getNextID().toUpperCase();
		// A null file name is stored as an empty string, so readers of getFileName get a non-null
		// value from this factory.
		bean.fileName = fileName != null ? fileName : "";
		bean.isLogFinal = isLogFinal;
		bean.isAtualizar = isAtualizar;
		bean.isRegras = isRegras;
		bean.fileItem = fileItem;
		// A new request starts as not in progress; something else must flip this flag when work
		// begins.
		bean.setInProgress(false);
		bean.setIdProc(bean.idProc);
		bean.setType("LEGACY");
		// Start and end times are both set to the creation moment.
		bean.setDtInicial(TimeUtils.getNow());
		bean.setDtFinal(TimeUtils.getNow());
		bean.setUserId(codUsuario);
		bean.setNomeUsu(nomeUsu);
		bean.setCodEmpresa(bean.getCodEmpresa());
		bean.setDescEmpresa(bean.getDescEmpresa());
		bean.setDtInicial(bean.getDtInicial());
		bean.setDtFinal(bean.getDtFinal());
		return bean;
	}
	
	public String getIdProc() {
		return idProc;
	}

	public void setIdProc(String idProc) {
		this.idProc = idProc;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Boolean getIsLogFinal() {
		return isLogFinal;
	}

	public void setIsLogFinal(Boolean isLogFinal) {
		this.isLogFinal = isLogFinal;
	}

	public Boolean getIsAtualizar() {
		return isAtualizar;
	}

	public void setIsAtualizar(Boolean isAtualizar) {
		this.isAtualizar = isAtualizar;
	}

	public Boolean getIsRegras() {
		return isRegras;
	}

	public void setIsRegras(Boolean isRegras) {
		this.isRegras = isRegras;
	}

	public FileItem getFileItem() {
		return fileItem;
	}

	public void setFileItem(FileItem fileItem) {
		this.fileItem = fileItem;
	}

	public Boolean getInProgress() {
		return inProgress;
	}

	public void setInProgress(Boolean inProgress) {
		this.inProgress = inProgress;
	}
	
}
