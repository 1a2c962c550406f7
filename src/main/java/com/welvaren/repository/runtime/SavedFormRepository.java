/*
 * Counts the saved forms stored for one task and form id, e.g. to tell whether any exist.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.SavedForm;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SavedFormRepository extends JpaRepository<SavedForm, Long> {

    long countByTaskIdAndFormId(String taskId, Long formId);

}
