/*
 * Plain CRUD storage for processed Activiti event records, with no queries of its own.
 */
package com.welvaren.repository.runtime;

import com.welvaren.domain.runtime.ProcessedActivitiEvent;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProcessedActivitiEventRepository extends JpaRepository<ProcessedActivitiEvent, Long> {

}
