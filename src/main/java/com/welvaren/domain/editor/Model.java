package com.welvaren.domain.editor;

import javax.persistence.Entity;
import javax.persistence.Table;

/** The latest version of an editor model. */
@Entity
@Table(name = "ED_MODEL")
public class Model extends AbstractModel {

}
