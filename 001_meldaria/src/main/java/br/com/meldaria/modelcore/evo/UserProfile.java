/*
 * Carries a user's code, group code, and the profiles and processes computed for that user.
 * UserProfileHelper fills it through the add methods after construction.
 */
package br.com.meldaria.modelcore.evo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class UserProfile {

    private BigDecimal codUsuario;
    private BigDecimal codGrupoUsuario;
    private List<ProfileType> profiles;
    private List<ProcessType> processes;

    public UserProfile(BigDecimal codUsuario, BigDecimal codGrupoUsuario) {
        this.codUsuario = codUsuario;
        this.codGrupoUsuario = codGrupoUsuario;
        // Both lists start empty, and the add methods append without removing duplicates.
        this.profiles = new ArrayList<>();
        this.processes = new ArrayList<>();
    }

    public void addProfile(ProfileType profile) {
        this.profiles.add(profile);
    }

    public void addAllProfiles(List<ProfileType> profiles) {
        this.profiles.addAll(profiles);
    }

    public void addProcess(ProcessType process) {
        this.processes.add(process);
    }

    public void addAllProcesses(List<ProcessType> processes) {
        this.processes.addAll(processes);
    }

    public BigDecimal getCodUsuario() {
        return codUsuario;
    }

    public BigDecimal getCodGrupoUsuario() {
        return codGrupoUsuario;
    }

    /**
     * Returns the live list, so a caller adding to it changes this profile.
     */
    public List<ProfileType> getProfiles() {
        return profiles;
    }

    public List<ProcessType> getProcesses() {
        return processes;
    }


}
