package com.welvaren.domain.runtime;

import javax.persistence.Entity;

import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * An engine event in the engine's event log (ACT_EVT_LOG), written by the engine's event listeners
 * and read, locked and marked processed by the event processing. The engine creates its table after
 * the schema check of the entities, so the entity reads it through a select and changes it only with
 * the repository's SQL updates.
 */
@Entity
@Subselect("select * from ACT_EVT_LOG")
@Synchronize("ACT_EVT_LOG")
public class ActivitiEvent extends AbstractActivitiEvent {
}
