/*
 * Supplies Activiti's JUEL scripting with CustomJuelScriptEngine instances instead of the engine
 * the parent factory would build.
 */
package com.welvaren.scripting;

import javax.script.ScriptEngine;

import org.activiti.engine.impl.scripting.JuelScriptEngineFactory;

public class CustomJuelScriptEngineFactory extends JuelScriptEngineFactory {

	public ScriptEngine getScriptEngine() {
		return new CustomJuelScriptEngine(this);
	}

}
