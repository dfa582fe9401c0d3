// Replacement for JNLua (not served by a registry): the members this app calls, handing on to
// LuaJ, a real Lua VM. register() makes a global table of Java functions and leaves it on the
// stack; during a call the check methods read its arguments (raising a Lua error for a missing or
// mistyped one) and the values that invoke() counts go back to Lua.
package com.naef.jnlua;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.luaj.vm2.lib.jse.LuajavaLib;

public class LuaState {
	private final Globals globals = JsePlatform.standardGlobals();
	{
		globals.load(new AppLuajavaLib());
	}
	private final List<LuaValue> stack = new ArrayList<LuaValue>();
	private Varargs args = LuaValue.NONE;

	/** luajava finding classes through the app's class loader, not the system one. */
	public static class AppLuajavaLib extends LuajavaLib {
		@Override
		protected Class classForName(String name) throws ClassNotFoundException {
			return Class.forName(name, true, LuaState.class.getClassLoader());
		}
	}

	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (final NamedJavaFunction function : functions) {
			module.set(function.getName(), new VarArgFunction() {
				@Override
				public Varargs invoke(Varargs callArgs) {
					return invokeJava(function, callArgs);
				}
			});
		}
		globals.set(moduleName, module);
		stack.add(module);
	}

	private Varargs invokeJava(NamedJavaFunction function, Varargs callArgs) {
		Varargs outer = args;
		int base = stack.size();
		args = callArgs;
		try {
			int count = function.invoke(this);
			List<LuaValue> results = stack.subList(stack.size() - count, stack.size());
			return LuaValue.varargsOf(results.toArray(new LuaValue[count]));
		} finally {
			stack.subList(Math.min(base, stack.size()), stack.size()).clear();
			args = outer;
		}
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	/**
	 * The check methods read only the call's arguments, never values pushed since; JNLua's read
	 * the Lua stack, which holds both.
	 */
	public String checkString(int index) {
		return args.checkjstring(index);
	}

	public int checkInteger(int index) {
		return args.checkint(index);
	}

	public boolean checkBoolean(int index) {
		return args.checkboolean(index);
	}

	public void pushBoolean(boolean value) {
		stack.add(LuaValue.valueOf(value));
	}

	public void pushString(String value) {
		stack.add(LuaValue.valueOf(value));
	}

	/** Runs a chunk and returns its results as Java values (nil as null). */
	public Object[] run(String chunk, String chunkName) {
		Varargs results = globals.load(chunk, chunkName).invoke();
		Object[] values = new Object[results.narg()];
		for (int i = 0; i < values.length; i++) {
			LuaValue value = results.arg(i + 1);
			switch (value.type()) {
			case LuaValue.TNIL: values[i] = null; break;
			case LuaValue.TBOOLEAN: values[i] = value.toboolean(); break;
			case LuaValue.TNUMBER: values[i] = value.isinttype() ? (Object) value.toint() : (Object) value.todouble(); break;
			case LuaValue.TSTRING: values[i] = value.tojstring(); break;
			default: values[i] = value;
			}
		}
		return values;
	}

	public Object[] runFile(String path) throws IOException {
		return run(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), "@" + path);
	}
}
