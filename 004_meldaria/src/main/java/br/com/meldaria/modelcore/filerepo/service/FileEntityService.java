/*
 * Declares the file operations on entity records. Each operation takes either one DynamicVO or a
 * collection of them, and each may throw Exception. The of() factory ties a service to a single
 * entity name.
 */
package br.com.meldaria.modelcore.filerepo.service;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.filerepo.dto.FileInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface FileEntityService {

    Collection<FileInfo> fetchFileInfo(DynamicVO vo, String fieldName) throws Exception;

    Map<String, Collection<FileInfo>> fetchRecordFiles(DynamicVO vo, List<String> fields) throws Exception;

    /**
     * The batch result is keyed first by each record's primary key and then by field name, the
     * same map shape the single-record overload returns.
     */
    Map<EntityPrimaryKey, Map<String, Collection<FileInfo>>> fetchRecordFiles(Collection<DynamicVO> vos, List<String> fields) throws Exception;

    void fillDynamicVOWithFiles(DynamicVO dynamicVO, List<String> fieldNames) throws Exception;

    void fillDynamicVOWithFiles(Collection<DynamicVO> vos, List<String> fieldNames) throws Exception;

    void fillDynamicVOWithArchives(DynamicVO dynamicVO) throws Exception;

    void fillDynamicVOWithArchives(Collection<DynamicVO> vos) throws Exception;

    Collection<FileInfo> updateFileRepository(DynamicVO vo, String fieldName, String filesInfo) throws Exception;

    void copyLegacyFile(DynamicVO vo, Collection<String> fieldNames) throws Exception;

    void updateRecordsArchive(DynamicVO vo, Collection<FileInfo> files) throws Exception;

    void deleteAllArchives(DynamicVO vo) throws Exception;

    void deleteAllFiles(DynamicVO vo) throws Exception;

    /**
     * Returns a new FileEntityServiceImpl on every call; no instance is cached or shared.
     */
    public static FileEntityService of(String entityName) throws Exception {
        return new FileEntityServiceImpl(entityName);
    }

}
