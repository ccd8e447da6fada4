/*
 * Gson-mapped build manifest that yields a file map either as given under "files" or, when that is
 * empty, built from a Vite-style "index.html" entry.
 */
package br.com.meldaria.modelcore.helper.platformlabs.launcher;

import com.google.gson.annotations.SerializedName;
import com.meldaria.util.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ManifestFile {
    private Map<String, String> files;
    private List<String> entrypoints;
    @SerializedName("index.html")
    private ManifestFileItem indexEntry;

    /**
     * The Vite path applies only when no "files" map was given and indexEntry has a non-empty
     * file; for application "x" and file "assets/index.js", main.js becomes
     * "./labsApps/x/build/assets/index.js". Only the first CSS file is kept, and the built map
     * replaces this.files, so later calls return it unchanged.
     */
    public Map<String, String> getFiles(String applicationName) {
        // vamos tentar carregar output do vite
        // verifica se files veio vazio (manifest.json do plugins)
        if (canTryLoadViteManifest()) {
            this.files = new HashMap<>();
            final String moduleBuildPath = "./labsApps/" + applicationName + "/build/";
            this.files.put("main.js", moduleBuildPath + indexEntry.file);
            if (indexEntry.css != null && indexEntry.css.size() > 0)
                this.files.put("main.css", moduleBuildPath + indexEntry.css.get(0));
        }
        return this.files;
    }

    private boolean canTryLoadViteManifest() {
        // A non-empty "files" map always wins, so a manifest carrying both shapes is never
        // rebuilt.
        return (files == null || files.size() == 0) && indexEntry != null && StringUtils.isNotEmpty(indexEntry.file);
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private class ManifestFileItem {
        String file;
        ArrayList<String> css;
    }
}
