/*
 * Holds the settings of one data import run (file, flags, address rule, uploaded file item) on top
 * of the process metadata inherited from DefaultProcessInfo. The static factory buildOf is the
 * intended entry point: it gives the run a fresh uppercase id, marks it not in progress, tags it
 * "LEGACY" and stamps user and timestamps. The getters and setters then only read or replace
 * single fields, and ImportadorDadosProcess reads them to call the import service.
 */
package br.com.meldaria.modelcore.bean;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;

import org.apache.commons.fileupload.FileItem;

public class ImportadorDadosBean extends DefaultProcessInfo {
    private String idProc;
    private String fileName;
    private Boolean isLogFinal;
    private Boolean isAtualizar;
    private Boolean isRegras;
    private String regraEndereco;
    /**
     * Uploaded file from commons-fileupload that the import reads its data from.
     */
    private FileItem fileItem;
    /**
     * Starts as false in buildOf and is only changed through setInProgress.
     */
    private Boolean inProgress;

    public static ImportadorDadosBean buildOf(String fileName, Boolean isLogFinal, Boolean isAtualizar, Boolean isRegras, String regraEndereco, FileItem fileItem, BigDecimal codUsuario, String nomeUsu) throws Exception {
        ImportadorDadosBean bean = new ImportadorDadosBean();
        // Generates a new id on every call, so two beans built from the same arguments still get
        // different idProc values.
        bean.idProc = UIDGenerator.getNextID().toUpperCase();
        // A null file name becomes "", so getFileName never returns null right after buildOf,
        // while the Boolean flags are kept as given and may be null.
        bean.fileName = fileName != null ? fileName : "";
        bean.isLogFinal = isLogFinal;
        bean.isAtualizar = isAtualizar;
        bean.isRegras = isRegras;
        bean.setRegraEndereco(regraEndereco);
        bean.fileItem = fileItem;
        bean.setInProgress(false);
        bean.setIdProc(bean.idProc);
        // Every bean built here is tagged with the process type "LEGACY".
        bean.setType("LEGACY");
        // Start and end times both come from the current time when the bean is built, so a fresh
        // bean shows a run of roughly zero length.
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

    public String getRegraEndereco() {
        return regraEndereco;
    }

    public void setRegraEndereco(String regraEndereco) {
        this.regraEndereco = regraEndereco;
    }
}
