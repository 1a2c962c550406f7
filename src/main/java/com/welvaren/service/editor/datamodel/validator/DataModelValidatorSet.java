/*
 * Keeps data model validators under a set name, in insertion order. getValidators returns the live
 * list, so callers see later additions and can change the list directly.
 */
package com.welvaren.service.editor.datamodel.validator;

import java.util.ArrayList;
import java.util.List;

/** A named, ordered group of data model rules. */
public class DataModelValidatorSet {

	protected String name;
	protected List<DataModelValidator> validators = new ArrayList<DataModelValidator>();

	public DataModelValidatorSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<DataModelValidator> getValidators() {
		return validators;
	}

	public void addValidator(DataModelValidator validator) {
		validators.add(validator);
	}
}
