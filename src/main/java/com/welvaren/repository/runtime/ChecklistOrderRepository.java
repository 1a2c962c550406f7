/*
 * Spring Data JPA repository that finds the checklist order stored for a task by its task id.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.ChecklistOrder;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChecklistOrderRepository extends JpaRepository<ChecklistOrder, Long> {

    /**
     * Returns null when the task has no checklist order.
     */
    ChecklistOrder findByTaskId(String taskId);

}
