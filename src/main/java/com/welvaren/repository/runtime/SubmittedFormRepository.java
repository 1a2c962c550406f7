package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.SubmittedForm;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SubmittedFormRepository extends JpaRepository<SubmittedForm, Long> {

    /**
     * The form submitted to start the process instance (the one not on a task), or null.
     */
    @Query("select sf from SubmittedForm sf where sf.processId = :processId and sf.taskId is null")
    SubmittedForm findProcessInstanceStartForm(@Param("processId") String processId);

    List<SubmittedForm> findByTaskId(String taskId);

}
