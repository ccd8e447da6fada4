/*
 * Runs a background daemon thread that, every ten minutes, sends pending notification records to a
 * remote hub and then asks it for the agents assigned to the current client id. Each returned
 * entry is either deactivated or, when compatible with this client, installed. The hub's JSON list
 * is parsed into AgentToReceive objects and compared with hashes already stored in the database,
 * so agents whose hash has not changed are skipped unless a forced operation applies. Installing
 * downloads the agent archive and checks its signature. It then reads a descriptor from one named
 * zip entry and saves the archive, the descriptor and any permission rows through JapeSession
 * transactions. Deactivating writes a status row and asks the runtime to stop the agent.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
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
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ejb.FinderException;

import org.apache.commons.io.IOUtils;

/**
 * Starts its own thread in the constructor, so creating an instance is enough to begin polling.
 * The AgentRuntime supplies the client id and the set of active agent ids, and stopping an agent
 * is done through it.
 */
class AgentPoller implements Runnable {
    /**
     * Marked as a daemon in the constructor, so this thread alone does not keep the JVM running.
     */
    private Thread thread;

    private AgentRuntime runtime;

    @Override
    public void run() {
        // The interrupt flag is checked only between rounds, so a round already in progress
        // finishes its network and database work before the loop can end.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                final String sasId = runtime.getIdCliente();
                AgentRuntime.log(AgentContext.decryptString("") + sasId);
                // With no client id nothing is fetched, but the thread still sleeps and tries
                // again on the next round.
                if (sasId != null) {
                    try {
                        // Notifications go out before the agent list is fetched, so every round
                        // does both steps in that order.
                        sendNotifications(sasId);
                        for (final AgentToReceive agentToReceive : fetchAgentList(sasId)) {
                            // An entry whose operation equals the fixed deactivation value is
                            // deactivated without the compatibility check. Any other entry is
                            // installed only if AgentRuntime.isCompatible accepts it for this
                            // client; entries it rejects are passed over without a log line.
                            if (AgentClassLoader.decryptString("").equals(agentToReceive.getOperacao())) {
                                deactivateAgent(agentToReceive);
                            } else if (AgentRuntime.isCompatible(agentToReceive, sasId)) {
                                installAgent(sasId, agentToReceive);
                            }
                        }
                    } catch (Exception e) {
                        // This inner catch keeps a failed round from leaving the loop: the message
                        // is printed, the stack trace appears only when logging is on, and the
                        // sleep below still runs.
                        System.out.println(AgentContext.decryptString("") + e.getMessage());
                        if (AgentRuntime.isLog()) {
                            e.printStackTrace();
                        }
                    }
                }
                // 600000 ms is 10 minutes between rounds.
                Thread.sleep(600000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public AgentToReceive[] fetchAgentList(final String sas) throws Exception {
        AgentRuntime.log(AgentContext.decryptString(""));
        final String agentListStr = new AgentHubClient().requestAgentList(sas);
        // A response that contains a fixed marker text is treated as a hub error. It is registered
        // through SKError and thrown, and the caller's catch prints it.
        if (agentListStr.contains(AgentClassLoader.decryptString(""))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, AgentContext.decryptString(""),
                    new Exception(AgentClassLoader.decryptString("")));
        }

        // Any other response must be a JSON array of objects; getAsJsonArray and getAsJsonObject
        // throw on other shapes, which ends the round.
        final JsonArray agentsArray = new JsonParser().parse(agentListStr).getAsJsonArray();
        final List<AgentToReceive> agentsToReceive = new ArrayList<AgentToReceive>();
        for (final JsonElement asJsonElement : agentsArray) {
            final JsonObject agentObj = asJsonElement.getAsJsonObject();
            final AgentToReceive agentToReceive = new AgentToReceive();
            // Every field read this way must be present, because get returns null for a missing
            // key and the chained getAsString then throws, so one incomplete entry aborts the
            // whole list.
            agentToReceive.setId(agentObj.get(AgentContext.decryptString("")).getAsString());
            agentToReceive.setOperacao(agentObj.get(AgentClassLoader.decryptString("")).getAsString());
            agentToReceive.setMinVersion(agentObj.get(AgentContext.decryptString("")).getAsString());
            agentToReceive.setMaxVersion(agentObj.get(AgentClassLoader.decryptString("")).getAsString());
            agentToReceive.setSo(agentObj.get(AgentContext.decryptString("")).getAsString());
            agentToReceive.setDb(agentObj.get(AgentClassLoader.decryptString("")).getAsString());
            agentToReceive.setMinVersionBuild(agentObj.get(AgentContext.decryptString("")).getAsString());
            agentToReceive.setMaxVersionBuild(agentObj.get(AgentClassLoader.decryptString("")).getAsString());
            agentToReceive.setVersao(agentObj.get(AgentContext.decryptString("")).getAsString());
            // The client id is the only optional field; when it is absent the entry's client id is
            // left unset.
            final JsonElement idClienteElement = agentObj.get(AgentClassLoader.decryptString(""));
            if (idClienteElement != null) {
                agentToReceive.setIdCliente(idClienteElement.getAsString());
            }
            agentToReceive.setHash(agentObj.get(AgentContext.decryptString("")).getAsString());
            agentsToReceive.add(agentToReceive);

        }
        if (AgentRuntime.isLog()) {
            AgentRuntime.log(AgentClassLoader.decryptString("") + (agentsToReceive == null ? -1 : agentsToReceive.size()));
            AgentRuntime.log(AgentContext.decryptString("") + agentListStr + AgentClassLoader.decryptString(""));
        }
        // The parsed list is returned only after it has been compared with the stored hashes, so
        // callers never see unchanged agents.
        return filterPendingAgents(agentsToReceive);
    }

    /**
     * Downloads one agent version and stores it in the agent entity, creating the row when the id
     * is not found and updating it otherwise. The operation value decides whether permissions are
     * rebuilt and whether a running copy is stopped.
     */
    public void installAgent(final String sasId, final AgentToReceive agentToReceive) throws Exception {
        AgentRuntime.log(AgentContext.decryptString("") + agentToReceive.getId());
        InputStream is = null;
        ByteArrayOutputStream bufferedOutputStream = null;
        ZipInputStream zis = null;
        byte[] fileData = null;
        AgentDescriptor descriptor = null;
        char[] jsonFile = null;
        boolean isDescriptorInvalid = false;
        try {
            is = new AgentHubClient().requestAgent(sasId, agentToReceive.getId(), agentToReceive.getVersao());
            // A null stream from the hub is registered as an error and thrown before anything is
            // written to the database.
            if (is == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, AgentClassLoader.decryptString(""),
                        new Exception(AgentContext.decryptString("")));
            }

            // The whole archive is held in memory because the same bytes are used three times: for
            // the signature check, for reading the zip and as a stored property.
            bufferedOutputStream = new ByteArrayOutputStream();
            IOUtils.copy(is, bufferedOutputStream);
            fileData = bufferedOutputStream.toByteArray();

            JarCertificateVerifier verifier = new JarCertificateVerifier();
            // The descriptor is read only when verifyBytes accepts the archive; otherwise
            // descriptor stays null.
            if (verifier.verifyBytes(fileData)) {
                zis = new ZipInputStream(new ByteArrayInputStream(fileData));

                ZipEntry zipEntry = null;
                // Entries are skipped until one matches the fixed descriptor name, ignoring case.
                // The stream is then positioned at that entry's data for the reads below.
                while ((zipEntry = zis.getNextEntry()) != null) {
                    if (AgentClassLoader.decryptString("").equalsIgnoreCase(zipEntry.getName())) {
                        break;
                    }
                }

                StringBuilder sb = new StringBuilder();

                int ch;
                // Each byte becomes one char with no charset decoding, so the text matches the
                // bytes only for single-byte content.
                while ((ch = zis.read()) != -1) {
                    sb.append((char) ch);
                }
                final String jsonRaw = sb.toString();
                jsonFile = jsonRaw.toCharArray();
                try {
                    // A descriptor that AgentDescriptor rejects with IllegalArgumentException does
                    // not abort the install. The flag is set instead, and the entity is saved
                    // later with an invalid status.
                    descriptor = new AgentDescriptor(jsonRaw, null);
                } catch (IllegalArgumentException e) {
                    isDescriptorInvalid = true;
                }
            }
        } finally {
            // Streams are closed in the finally block so a failed download or a failed zip read
            // still releases them before the database work starts.
            if (zis != null) {
                zis.close();
            }

            if (is != null) {
                is.close();
            }

            if (bufferedOutputStream != null) {
                bufferedOutputStream.close();
            }
        }

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();

            DynamicVO targetVO = null;
            PersistentLocalEntity targetVOLocal = null;
            try {
                // A FinderException means no agent row exists for this id yet. A default value
                // object is used instead, and targetVOLocal stays null.
                targetVOLocal = facade.findEntityByPrimaryKey(AgentContext.decryptString(""), agentToReceive.getId());
                targetVO = (DynamicVO) targetVOLocal.getValueObject();
            } catch (final FinderException e) {
                targetVO = (DynamicVO) facade.getDefaultValueObjectInstance(AgentClassLoader.decryptString("")); // NOSONAR
            }
            // This flag later chooses between updating the found entity and creating a new one in
            // saveAgentEntity.
            final boolean agentFound = targetVOLocal != null;
            String allowMode = null;
            // A schedule whose until value is -1 selects one allow mode; any other value selects
            // the second mode.
            if (descriptor.getMainEntryPoint().getSchedule().getUntil() == -1) {
                allowMode = AgentContext.decryptString("");
            } else {
                allowMode = AgentClassLoader.decryptString("");
            }
            // These properties are written for every install, whatever the operation, so the
            // stored archive, descriptor text, version and hash always match the download.
            targetVO.setProperty(AgentContext.decryptString(""), agentToReceive.getId());
            targetVO.setProperty(AgentClassLoader.decryptString(""), descriptor.getDescription());
            targetVO.setProperty(AgentContext.decryptString(""), fileData);
            targetVO.setProperty(AgentClassLoader.decryptString(""), jsonFile);
            targetVO.setProperty(AgentContext.decryptString(""), allowMode);
            targetVO.setProperty(AgentClassLoader.decryptString(""), descriptor.getVersion());
            targetVO.setProperty(AgentContext.decryptString(""), agentToReceive.getHash());
            // An invalid descriptor only sets a status value, so the permission and operation
            // branches are skipped for it.
            if (isDescriptorInvalid) {
                targetVO.setProperty(AgentClassLoader.decryptString(""), AgentContext.decryptString(""));
            } else if (AgentClassLoader.decryptString("").equals(agentToReceive.getOperacao())) {
                if (agentFound) {
                    // Remove todas alcadas existentes para este agente e serão recriadas
                    // posteriormente
                    hnd.execWithTX(new TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            facade.removeByCriteria(new FinderWrapper(LicenseAppTasksStore.decryptString(""),
                                    AgentToReceive.decodeString(""),
                                    new Object[] {agentToReceive.getId()}));
                        }
                    });
                }

                // With one or more required permissions, one child value object is built per
                // permission name holding the agent id and that name, and the list is set on the
                // agent. With none, only the status property differs.
                if (descriptor.getRequiredPermissions().size() > 0) {
                    targetVO.setProperty(AgentContext.decryptString(""), AgentClassLoader.decryptString(""));
                    final List<DynamicVO> alcadas = new ArrayList<DynamicVO>();
                    for (final String alcada : descriptor.getRequiredPermissions()) {
                        final DynamicVO alcadaVO = (DynamicVO) facade.getDefaultValueObjectInstance(AgentContext.decryptString(""));
                        alcadaVO.setProperty(AgentClassLoader.decryptString(""), agentToReceive.getId());
                        alcadaVO.setProperty(AgentContext.decryptString(""), alcada);
                        alcadas.add(alcadaVO);
                    }
                    targetVO.setProperty(AgentClassLoader.decryptString(""), alcadas);
                } else {
                    targetVO.setProperty(AgentContext.decryptString(""), AgentClassLoader.decryptString(""));
                }
                targetVO.setProperty(AgentContext.decryptString(""), AgentClassLoader.decryptString(""));
                targetVO.setProperty(AgentContext.decryptString(""), BigDecimal.ZERO);
                // If the runtime reports this agent as active, it is stopped through the
                // two-argument stopAgent with false. deactivateAgent uses the one-argument form
                // instead.
                if (runtime.getIdsAtivos().contains(agentToReceive.getId())) {
                    this.runtime.stopAgent(agentToReceive.getId(), false);
                }
            } else if (AgentClassLoader.decryptString("").equals(agentToReceive.getOperacao())) {
                targetVO.setProperty(AgentContext.decryptString(""), AgentClassLoader.decryptString(""));
                targetVO.setProperty(AgentContext.decryptString(""), AgentClassLoader.decryptString(""));
            }

            final PersistentLocalEntity topLevelEntityLocal = targetVOLocal;
            final DynamicVO topLevelEntity = targetVO;
            saveAgentEntity(hnd, facade, agentFound, topLevelEntity, topLevelEntityLocal);
        } finally {
            // The session is closed even when lookup or saving throws, because the caller only
            // logs the failure and the thread keeps running.
            JapeSession.close(hnd);

        }
    }

    /**
     * Sends each record returned by a fixed dynamic finder to the hub, passing three of its fields
     * and the client id. A record the hub accepts gets a property set and is saved; a record that
     * fails is left unchanged.
     */
    public void sendNotifications(final String sasId) throws Exception {
        AgentRuntime.log(AgentClassLoader.decryptString(""));
        AgentHubClient hubInstance = new AgentHubClient();
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Collection<PersistentLocalEntity> notifications = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
                    new FinderWrapper(AgentContext.decryptString(""), AgentClassLoader.decryptString("")));

            AgentRuntime.log(AgentContext.decryptString("") + notifications.size());

            for (final PersistentLocalEntity current : notifications) {
                DynamicVO vo = (DynamicVO) current.getValueObject();
                boolean success = hubInstance.requestNotification(vo.asString(AgentClassLoader.decryptString("")), sasId,
                        vo.asString(AgentContext.decryptString("")), vo.asString(AgentClassLoader.decryptString("")));
                if (success) {
                    vo.setProperty(AgentContext.decryptString(""), AgentClassLoader.decryptString(""));
                    // Each successful record is saved in its own transaction, so a later failure
                    // does not undo earlier saves.
                    hnd.execWithTX(new TXBlock() {

                        @Override
                        public void doWithTx() throws Exception {
                            current.setValueObject((EntityVO) vo);
                        }
                    });
                }
            }

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Writes the agent in a single transaction: an existing entity is updated from the value
     * object, and otherwise a new entity is created from it.
     */
    private void saveAgentEntity(SessionHandle jape, EntityFacade facade, boolean isUpdate, final DynamicVO valueObject,
            final PersistentLocalEntity entityObject) throws Exception {
        jape.execWithTX(new TXBlock() {
            @Override
            public void doWithTx() throws Exception {
                if (isUpdate) {
                    entityObject.setValueObject((EntityVO) valueObject);
                } else {
                    facade.createEntity(PermissaoAgenteInfo.decryptLiteral(""), (EntityVO) valueObject);
                }
            }
        });
    }

    /**
     * Returns only the entries that need work. Stored agents are mapped from id to hash, and an
     * entry is kept when it has the forced operation, has no stored hash, or has a different hash.
     * For example, with stored id 5 holding hash a1, an entry for id 5 with hash a1 is dropped and
     * one with hash b2 is kept. If the finder throws, the stack trace is printed and whatever was
     * kept so far is returned, which may be an empty array.
     */
    private AgentToReceive[] filterPendingAgents(List<AgentToReceive> agentsToReceive) {
        SessionHandle hnd = JapeSession.open();
        List<AgentToReceive> filtered = new ArrayList<AgentToReceive>();
        try {
            final Collection<DynamicVO> allAgents = EntityFacadeFactory.getDWFFacade()
                    .findByDynamicFinderAsVO(new FinderWrapper(AgentContext.decryptString(""), ""));

            // When two stored rows share an id, the later row's hash replaces the earlier one.
            final Map<String, String> agentsMap = new HashMap<String, String>();
            for (final DynamicVO vo : allAgents) {
                agentsMap.put(vo.asString(AgentClassLoader.decryptString("")), vo.asString(AgentContext.decryptString("")));
            }

            // With no stored agents nothing can match, so the full list is returned without
            // checking each entry.
            if (agentsMap.isEmpty()) {

                return agentsToReceive.toArray(new AgentToReceive[] {});

            } else {

                for (AgentToReceive agent : agentsToReceive) {

                    // Agents whose stored hash is unchanged are skipped, except for the forced operation
                    String hashCode = agentsMap.get(agent.getId());
                    if (AgentClassLoader.decryptString("").equals(agent.getOperacao()) || hashCode == null || !hashCode.equals(agent.getHash())) {
                        filtered.add(agent);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
        return filtered.toArray(new AgentToReceive[] {});
    }

    /**
     * The fields are set before start() is called, so run() always sees the runtime.
     */
    AgentPoller(AgentRuntime runtime) {
        this.runtime = runtime;
        thread = new Thread(this, AgentContext.decryptString(""));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Writes a status row for the agent and then stops it. An existing row whose status field
     * differs from a fixed value makes the method return early, and then stopAgent is not called.
     */
    private void deactivateAgent(AgentToReceive agentToReceive) throws Exception {
        AgentRuntime.log(AgentClassLoader.decryptString("") + agentToReceive.getId());
        EntityFacade facade = EntityFacadeFactory.getDWFFacade();
        DynamicVO execStatusVO = null;
        PersistentLocalEntity execStatusLocal1 = null;
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            try {
                execStatusLocal1 = facade.findEntityByPrimaryKey(AgentContext.decryptString(""), agentToReceive.getId());
                execStatusVO = (DynamicVO) execStatusLocal1.getValueObject();
                if (!AgentClassLoader.decryptString("").equals(execStatusVO.asString(AgentContext.decryptString("")))) {
                    AgentRuntime.log(AgentClassLoader.decryptString(""));
                    return;
                }

            } catch (FinderException e) {
                // With no existing row, a new status object is built holding the id, a fixed value
                // and the received version; it is created rather than updated in the transaction
                // below.
                execStatusLocal1 = null;
                execStatusVO = (DynamicVO) facade.getDefaultValueObjectInstance(AgentContext.decryptString(""));
                execStatusVO.setProperty(AgentClassLoader.decryptString(""), agentToReceive.getId());
                execStatusVO.setProperty(AgentContext.decryptString(""), AgentClassLoader.decryptString(""));
                execStatusVO.setProperty(AgentContext.decryptString(""), agentToReceive.getVersao());
                AgentRuntime.log(AgentClassLoader.decryptString(""));
            }

            try {
                // Cria/atualiza status de execucao
                execStatusVO.setProperty(AgentContext.decryptString(""), AgentClassLoader.decryptString(""));
                execStatusVO.setProperty(AgentContext.decryptString(""), AgentClassLoader.decryptString(""));
                final PersistentLocalEntity topLevelEntityLocal = execStatusLocal1;
                final DynamicVO topLevelEntity = execStatusVO;
                // A failure while saving is caught and dropped, so stopAgent below still runs even
                // when the status row was not written.
                hnd.execWithTX(new TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        if (topLevelEntityLocal != null) {
                            topLevelEntityLocal.setValueObject((EntityVO) topLevelEntity);
                        } else {
                            facade.createEntity(AgentContext.decryptString(""), (EntityVO) topLevelEntity);
                        }
                    }
                });
            } catch (Exception e) {
            }
            runtime.stopAgent(agentToReceive.getId());
        } finally {
            JapeSession.close(hnd);

        }

    }
}
