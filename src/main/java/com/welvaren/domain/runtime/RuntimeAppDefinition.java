package com.welvaren.domain.runtime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An app definition known at run time; its deployments are RuntimeAppDeployments.
 */
@Entity
@Table(name = "RT_APP_DEFINITION")
public class RuntimeAppDefinition {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    public Long getId() {
        return id;
    }
}
