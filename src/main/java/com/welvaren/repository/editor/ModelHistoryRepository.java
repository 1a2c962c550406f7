/*
 * Lists a model's history entries, highest version first, through a query Spring Data derives from
 * the method name.
 */
package com.welvaren.repository.editor;

import com.welvaren.domain.editor.ModelHistory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ModelHistoryRepository extends JpaRepository<ModelHistory, Long> {

    List<ModelHistory> findByModelIdOrderByVersionDesc(Long modelId);
}
