package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.BaseAgentClassLoader;

import java.io.File;
import java.io.FileOutputStream;

public class MeldariaExpress {
    private static final File configDir = RegistroEmpresaSemLicenca.REG_JBOSS_CONF_DIR;
    private static final File flagFile;
    private static final MeldariaExpress instance;

    private boolean present;

    public static MeldariaExpress getInstance() {
        return instance;
    }

    public void remove() throws Exception {
        flagFile.delete();
    }

    public boolean existeArquivo() throws Exception {
        return (flagFile.exists()) ? true : false;
    }

    public void criaArquivo() throws Exception {
        FileOutputStream fileOuputStream = new FileOutputStream(flagFile);

        fileOuputStream.flush();
        fileOuputStream.close();
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;

        try {
            if (present) {
                if (!existeArquivo()) {
                    criaArquivo();
                }
            } else {
                if (!existeArquivo())
                    return;
                remove();
            }
        } catch (Exception ex) {
        }
    }

    private MeldariaExpress() {
        try {
            present = existeArquivo();
        } catch (Exception ex) {
        }
    }

    static {
        if (!configDir.exists()) configDir.mkdirs();

        flagFile = new File(configDir, BaseAgentClassLoader.decodeString(""));

        // A instância lê o arquivo no construtor, por isso é criada depois dele
        instance = new MeldariaExpress();
    }
}
