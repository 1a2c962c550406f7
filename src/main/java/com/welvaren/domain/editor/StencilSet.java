package com.welvaren.domain.editor;

import javax.persistence.Entity;
import javax.persistence.Table;

/** The latest version of a stencil set. */
@Entity
@Table(name = "ED_STENCIL_SET")
public class StencilSet extends AbstractStencilSet {

}
