/*
 * Keeps the locally stored agent records in step with a remote agent hub on a background daemon
 * thread that wakes every ten minutes. Each cycle in run asks the runtime for an identifier,
 * reports pending notifications with notifyAgents, downloads the agent list with fetchAgentList
 * and trims it with filterPendingAgents. Each remaining entry is then either installed with
 * processAgent or stopped with stopAgentRecord, depending on its operation code. processAgent
 * verifies the downloaded archive, reads its descriptor and writes the record through saveEntity.
 * Every database step opens its own JapeSession and closes it in a finally block, and each write
 * runs inside execWithTX.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationServiceContext;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ejb.FinderException;

import org.apache.commons.io.IOUtils;

/**
 * Runs as its own Runnable: the constructor creates and starts the thread, so building an instance
 * is enough to begin syncing.
 */
class AgentSyncWorker implements Runnable {
    /**
     * The worker thread started by the constructor; it is never exposed or joined here.
     */
    private Thread thread;
    /**
     * Supplies the identifier, the logging switch and the set of active agent ids, and stops
     * running agents.
     */
    private AgentRuntime runtime;

    /**
     * Downloads one agent, checks and parses its archive, then creates or updates its record and
     * applies the operation-specific fields. The download phase finishes and closes all streams
     * before any database session is opened.
     */
    public void processAgent(String sasId, AgentToReceive receive) throws Exception {
        AgentRuntime.log(SandboxSecurityPolicy.decodeText("") + receive.getId());
        InputStream stream = null;
        ByteArrayOutputStream output = null;
        ZipInputStream zipStream = null;
        byte[] bytes = null;
        char[] jars = null;
        AgentDescriptor descriptor = null;
        boolean invalidDescriptor = false;
        try {
            AgentHubClient client = new AgentHubClient();
            // The hub is asked for this exact id and version, so a retry fetches the same build.
            stream = client.requestAgent(sasId, receive.getId(), receive.getVersao());
            if (stream == null) {
                // A null stream means the hub returned nothing to install, so the method fails
                // before touching the database.
                throw (Exception) SKError.registry(TSLevel.ERROR, AgentContext.unscramble(""), new Exception(SandboxSecurityPolicy.decodeText("")));
            }

            output = new ByteArrayOutputStream();
            // The whole archive is buffered in memory because the same bytes are verified, scanned
            // as a zip and stored in the record.
            IOUtils.copy(stream, output);
            bytes = output.toByteArray();
            JarCertificateVerifier validator = new JarCertificateVerifier();
            // Only an archive that passes certificate verification is opened; otherwise descriptor
            // stays null and invalidDescriptor stays false.
            if (validator.verifyBytes(bytes)) {
                zipStream = new ZipInputStream(new ByteArrayInputStream(bytes));
                // Skip ahead to the descriptor entry
                ZipEntry entry = null;
                while ((entry = zipStream.getNextEntry()) != null) {
                    // Entry names are compared case-insensitively, and the loop leaves the stream
                    // positioned at the start of the matching entry's data.
                    if (AgentContext.unscramble("").equalsIgnoreCase(entry.getName())) {
                        break;
                    }
                }

                StringBuilder sb = new StringBuilder();
                int ch = 0;
                // Each byte becomes one char, so a descriptor with multi-byte characters is not
                // decoded as text here.
                while ((ch = zipStream.read()) != -1) {
                    sb.append((char) ch);
                }
                String xml = sb.toString();
                // The same descriptor text is kept as a char array for one of the record's
                // properties.
                jars = xml.toCharArray();

                try {
                    descriptor = new AgentDescriptor(xml, null);
                } catch (IllegalArgumentException e) {
                    // A descriptor the parser rejects does not abort the sync; the record is still
                    // saved, but with the status set in the invalid branch below.
                    invalidDescriptor = true;
                }
            }
        } finally {
            // Closed in reverse order of opening; closing the ByteArrayOutputStream has no effect
            // but keeps the cleanup uniform.
            if (zipStream != null) {
                zipStream.close();
            }
            if (stream != null) {
                stream.close();
            }
            if (output != null) {
                output.close();
            }
        }

        JapeSession.SessionHandle handle = null;
        try {
            handle = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            boolean entityExists = false;
            DynamicVO valueObject = null;
            PersistentLocalEntity entity = null;
            try {
                // The primary key is the agent id, so an agent already on file is updated in
                // place.
                entity = facade.findEntityByPrimaryKey(SandboxSecurityPolicy.decodeText(""), receive.getId());
                valueObject = (DynamicVO) entity.getValueObject();
                entityExists = true;
            } catch (FinderException e) {
                // No stored record: a blank value object is filled and later created instead of
                // updated.
                valueObject = (DynamicVO) facade.getDefaultValueObjectInstance(AgentContext.unscramble(""));
            }

            // An until value of -1 in the main entry point's schedule selects one execution-time
            // value, and any other value selects the second.
            String executionTime = descriptor.getMainEntryPoint().getSchedule().getUntil() == -1
                    ? SandboxSecurityPolicy.decodeText("") : AgentContext.unscramble("");
            valueObject.setProperty(SandboxSecurityPolicy.decodeText(""), receive.getId());
            valueObject.setProperty(AgentContext.unscramble(""), descriptor.getDescription());
            valueObject.setProperty(SandboxSecurityPolicy.decodeText(""), bytes);
            valueObject.setProperty(AgentContext.unscramble(""), jars);
            valueObject.setProperty(SandboxSecurityPolicy.decodeText(""), executionTime);
            valueObject.setProperty(AgentContext.unscramble(""), descriptor.getVersion());
            valueObject.setProperty(SandboxSecurityPolicy.decodeText(""), receive.getHash());

            // The invalid case writes a single status on top of the common fields and skips both
            // operation branches.
            if (invalidDescriptor) {
                valueObject.setProperty(AgentContext.unscramble(""), SandboxSecurityPolicy.decodeText(""));
            } else {
                if (AgentContext.unscramble("").equals(receive.getOperacao())) {
                    if (entityExists) {
                        // Dependent rows keyed by this id are deleted in their own transaction,
                        // before the save, so the permission list built below replaces them rather
                        // than adding to them.
                        handle.execWithTX(new JapeSession.TXBlock() {
                            @Override
                            public void doWithTx() throws Exception {
                                facade.removeByCriteria(new FinderWrapper(AgentContext.unscramble(""),
                                        AgenteInfo.decodeString(""), new Object[]{receive.getId()}));
                            }
                        });
                    }

                    // With at least one required permission a flag is set and one child value
                    // object is built per permission. For example, two permissions give a list of
                    // two objects, each holding the agent id and one permission string.
                    if (descriptor.getRequiredPermissions().size() > 0) {
                        valueObject.setProperty(SandboxSecurityPolicy.decodeText(""), AgentContext.unscramble(""));
                        List permissions = new ArrayList();
                        Iterator permissionIterator = descriptor.getRequiredPermissions().iterator();
                        while (permissionIterator.hasNext()) {
                            String permission = (String) permissionIterator.next();
                            DynamicVO perm = (DynamicVO) facade.getDefaultValueObjectInstance(SandboxSecurityPolicy.decodeText(""));
                            perm.setProperty(AgentContext.unscramble(""), receive.getId());
                            perm.setProperty(SandboxSecurityPolicy.decodeText(""), permission);
                            permissions.add(perm);
                        }

                        valueObject.setProperty(AgentContext.unscramble(""), permissions);
                    } else {
                        valueObject.setProperty(SandboxSecurityPolicy.decodeText(""), AgentContext.unscramble(""));
                    }

                    valueObject.setProperty(SandboxSecurityPolicy.decodeText(""), AgentContext.unscramble(""));
                    // A counter-like field is reset to zero whenever the agent is reinstalled.
                    valueObject.setProperty(SandboxSecurityPolicy.decodeText(""), BigDecimal.ZERO);
                    // A running copy of the agent is stopped so the new version does not run
                    // beside it; the false argument is passed to stopAgent unchanged.
                    if (this.runtime.getIdsAtivos().contains(receive.getId())) {
                        this.runtime.stopAgent(receive.getId(), false);
                    }
                } else if (AgentContext.unscramble("").equals(receive.getOperacao())) {
                    valueObject.setProperty(SandboxSecurityPolicy.decodeText(""), AgentContext.unscramble(""));
                    valueObject.setProperty(SandboxSecurityPolicy.decodeText(""), AgentContext.unscramble(""));
                }
            }

            // The entity found earlier is passed along so saveEntity can decide between update and
            // create.
            this.saveEntity(handle, facade, entityExists, valueObject, entity);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Sends pending notifications to the hub for stored records matched by a finder and marks each
     * record once the hub confirms it.
     */
    public void notifyAgents(String sasId) throws Exception {
        AgentRuntime.log(SandboxSecurityPolicy.decodeText(""));
        AgentHubClient client = new AgentHubClient();
        JapeSession.SessionHandle handle = null;

        try {
            handle = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            Collection entities = facade.findByDynamicFinder(new FinderWrapper(AgentContext.unscramble(""), SandboxSecurityPolicy.decodeText("")));
            AgentRuntime.log(AgentContext.unscramble("") + entities.size());
            Iterator entityIterator = entities.iterator();

            while (entityIterator.hasNext()) {
                final PersistentLocalEntity localEntity = (PersistentLocalEntity) entityIterator.next();
                final DynamicVO valueObject = (DynamicVO) localEntity.getValueObject();
                // Three fields of the record plus the identifier go to the hub; a false answer
                // leaves the record unchanged so it is tried again next cycle.
                boolean notified = client.requestNotification(valueObject.asString(SandboxSecurityPolicy.decodeText("")), sasId, valueObject.asString(AgentContext.unscramble("")), valueObject.asString(SandboxSecurityPolicy.decodeText("")));
                if (notified) {
                    valueObject.setProperty(AgentContext.unscramble(""), SandboxSecurityPolicy.decodeText(""));
                    // Each confirmed record is written in its own transaction, so one failed write
                    // does not undo earlier ones.
                    handle.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            localEntity.setValueObject((EntityVO) valueObject);
                        }
                    });
                }
            }
        } finally {
            JapeSession.close(handle);
        }

    }

    /**
     * Writes the value object in one transaction, updating the loaded entity when it exists and
     * creating a new one otherwise. When entityExists is true, entity must be the entity that was
     * found.
     */
    private void saveEntity(JapeSession.SessionHandle handle, final EntityFacade facade, final boolean entityExists,
                            final DynamicVO valueObject, final PersistentLocalEntity entity) throws Exception {
        handle.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                if (entityExists) {
                    entity.setValueObject((EntityVO) valueObject);
                } else {
                    facade.createEntity(RuntimeServices.decodeText(""), (EntityVO) valueObject);
                }
            }
        });
    }

    /**
     * Keeps only the pending agents that need work, comparing each one's hash with the hash stored
     * for the same id.
     */
    private AgentToReceive[] filterPendingAgents(List<AgentToReceive> pendingAgents) {
        // The session is opened before the try block, so a failure in open propagates to the
        // caller instead of being printed.
        JapeSession.SessionHandle handle = JapeSession.open();
        List agentsToProcess = new ArrayList();

        try {
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            Collection existingAgents = facade.findByDynamicFinderAsVO(new FinderWrapper(AgentContext.unscramble(""), ""));
            Map idToHash = new HashMap();
            Iterator existingIterator = existingAgents.iterator();

            while (existingIterator.hasNext()) {
                DynamicVO agent = (DynamicVO) existingIterator.next();
                String id = agent.asString(SandboxSecurityPolicy.decodeText(""));
                String hash = agent.asString(AgentContext.unscramble(""));
                // Later records with the same id overwrite earlier ones in the map.
                idToHash.put(id, hash);
            }

            if (idToHash.isEmpty()) {
                // With no stored agents at all, every pending agent is returned unfiltered.
                return (AgentToReceive[]) pendingAgents.toArray(new AgentToReceive[0]);
            }

            Iterator pendingIterator = pendingAgents.iterator();

            while (pendingIterator.hasNext()) {
                AgentToReceive pendingAgent = (AgentToReceive) pendingIterator.next();
                String id = pendingAgent.getId();
                String serverHash = (String) idToHash.get(id);
                String operation = pendingAgent.getOperacao();
                // An agent is kept when its operation equals one fixed code, when no hash is
                // stored for its id, or when the hashes differ. For example, if A with hash h1 is
                // stored as h1 and B has no stored hash, A is dropped unless it carries that code,
                // and B is kept.
                if (SandboxSecurityPolicy.decodeText("").equals(operation) || serverHash == null || !serverHash.equals(pendingAgent.getHash())) {
                    agentsToProcess.add(pendingAgent);
                }
            }
        } catch (Exception e) {
            // Errors are only printed, so the caller receives whatever was collected before the
            // failure, which may be an empty array.
            e.printStackTrace();
        } finally {
            JapeSession.close(handle);
        }

        return (AgentToReceive[]) agentsToProcess.toArray(new AgentToReceive[0]);
    }

    /**
     * The runtime is assigned before the thread starts, so run always sees it set.
     */
    AgentSyncWorker(AgentRuntime manager) {
        this.runtime = manager;
        this.thread = new Thread(this, AgentContext.unscramble(""));
        // As a daemon, the thread does not keep the JVM running.
        this.thread.setDaemon(true);
        this.thread.start();
    }

    @Override
    public void run() {
        // The loop runs until the thread's interrupt flag is set.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                String sasId = this.runtime.fetchSasId();
                AgentRuntime.log(SandboxSecurityPolicy.decodeText("") + sasId);
                if (sasId != null) {
                    try {
                        // Notifications are sent before the new list is fetched.
                        this.notifyAgents(sasId);
                        AgentToReceive[] agents = this.fetchAgentList(sasId);

                        for (AgentToReceive agent : agents) {
                            // Entries carrying the stop code skip the compatibility check and go
                            // straight to stopAgentRecord.
                            if (!AgentContext.unscramble("").equals(agent.getOperacao())) {
                                if (AgentRuntime.isCompatible(agent, sasId)) {
                                    this.processAgent(sasId, agent);
                                }
                            } else {
                                this.stopAgentRecord(agent);
                            }
                        }
                    } catch (Exception erro) {
                        // An exception from any agent ends the rest of this cycle; the remaining
                        // agents wait for the next one.
                        System.out.println(SandboxSecurityPolicy.decodeText("") + erro.getMessage());
                        if (AgentRuntime.isLog()) {
                            erro.printStackTrace();
                        }
                    }
                }

                // 600000 ms is a ten-minute pause, taken even when the identifier was null.
                Thread.sleep(600000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the hub's agent list as JSON, maps each element to an AgentToReceive and returns
     * only those that filterPendingAgents keeps.
     */
    public AgentToReceive[] fetchAgentList(String sasId) throws Exception {
        AgentRuntime.log(AgentContext.unscramble(""));
        AgentHubClient agentHubService = new AgentHubClient();
        String agents = agentHubService.requestAgentList(sasId);
        // The reply is searched for a fixed marker before parsing; if it contains the marker, a
        // registered error is thrown instead.
        if (agents.contains(SandboxSecurityPolicy.decodeText(""))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, AgentContext.unscramble(""), new Exception(SandboxSecurityPolicy.decodeText("")));
        } else {
            JsonArray agentByID = (new JsonParser()).parse(agents).getAsJsonArray();
            List lista = new ArrayList();
            Iterator elementIterator = agentByID.iterator();

            while (elementIterator.hasNext()) {
                JsonElement algumAgenteRetorno = (JsonElement) elementIterator.next();
                JsonObject o = algumAgenteRetorno.getAsJsonObject();
                AgentToReceive at = new AgentToReceive();
                // Every field except the client id is required: get returns null for a missing
                // key, and getAsString on that null throws.
                at.setId(o.get(AgentContext.unscramble("")).getAsString());
                at.setOperacao(o.get(SandboxSecurityPolicy.decodeText("")).getAsString());
                at.setMinVersion(o.get(AgentContext.unscramble("")).getAsString());
                at.setMaxVersion(o.get(SandboxSecurityPolicy.decodeText("")).getAsString());
                at.setSo(o.get(AgentContext.unscramble("")).getAsString());
                at.setDb(o.get(SandboxSecurityPolicy.decodeText("")).getAsString());
                at.setMinVersionBuild(o.get(AgentContext.unscramble("")).getAsString());
                at.setMaxVersionBuild(o.get(SandboxSecurityPolicy.decodeText("")).getAsString());
                at.setVersao(o.get(AgentContext.unscramble("")).getAsString());
                JsonElement cnpj = o.get(SandboxSecurityPolicy.decodeText(""));
                // The client id is optional and is left unset when absent.
                if (cnpj != null) {
                    at.setIdCliente(cnpj.getAsString());
                }

                at.setHash(o.get(AgentContext.unscramble("")).getAsString());
                lista.add(at);
            }

            if (AgentRuntime.isLog()) {
                AgentRuntime.log(SandboxSecurityPolicy.decodeText("") + (lista == null ? -1 : lista.size()));
                AgentRuntime.log(AgentContext.unscramble("") + agents + SandboxSecurityPolicy.decodeText(""));
            }

            return this.filterPendingAgents(lista);
        }
    }

    /**
     * Marks an agent's record as stopped, creating a minimal record if none exists, then stops the
     * agent in the runtime.
     */
    private void stopAgentRecord(AgentToReceive at) throws Exception {
        AgentRuntime.log(AgentContext.unscramble("") + at.getId());
        EntityFacade entity = EntityFacadeFactory.getDWFFacade();
        DynamicVO agente = null;
        PersistentLocalEntity pEntity = null;
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            try {
                pEntity = entity.findEntityByPrimaryKey(SandboxSecurityPolicy.decodeText(""), at.getId());
                agente = (DynamicVO) pEntity.getValueObject();
                // A record whose status already has a given value is left alone, and the method
                // returns without calling runtime.stopAgent; the finally block still closes the
                // session.
                if (AgentContext.unscramble("").equals(agente.asString(SandboxSecurityPolicy.decodeText("")))) {
                    AgentRuntime.log(AgentContext.unscramble(""));
                    return;
                }
            } catch (FinderException e) {
                // A missing record is rebuilt from the list entry with its id, a fixed value and
                // its version, so a stop can be recorded for an agent never installed here.
                agente = (DynamicVO) entity.getDefaultValueObjectInstance(SandboxSecurityPolicy.decodeText(""));
                agente.setProperty(AgentContext.unscramble(""), at.getId());
                agente.setProperty(SandboxSecurityPolicy.decodeText(""), AgentContext.unscramble(""));
                agente.setProperty(SandboxSecurityPolicy.decodeText(""), at.getVersao());
                AgentRuntime.log(AgentContext.unscramble(""));
            }

            try {
                agente.setProperty(SandboxSecurityPolicy.decodeText(""), AgentContext.unscramble(""));
                agente.setProperty(SandboxSecurityPolicy.decodeText(""), AgentContext.unscramble(""));
                // Copies are taken into new local variables so the anonymous transaction block can
                // capture them.
                PersistentLocalEntity entityToPass = pEntity;
                DynamicVO valueObjectToPass = agente;
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        if (entityToPass != null) {
                            entityToPass.setValueObject((EntityVO) valueObjectToPass);
                        } else {
                            entity.createEntity(AuthenticationServiceContext.decodeWithCallerClass(""), (EntityVO) valueObjectToPass);
                        }

                    }
                });
            } catch (Exception ignored) {
            }

            this.runtime.stopAgent(at.getId());
        } finally {
            JapeSession.close(hnd);
        }

    }
}
