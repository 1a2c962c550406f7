package com.welvaren.scripting;

import org.activiti.engine.impl.scripting.JuelScriptEngine;

/**
 * The JUEL script engine that the engine configuration registers for script tasks in "juel".
 */
public class CustomJuelScriptEngine extends JuelScriptEngine {

	public CustomJuelScriptEngine(CustomJuelScriptEngineFactory factory) {
		super(factory);
	}

}
