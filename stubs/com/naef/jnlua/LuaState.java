// Stand-in for JNLua's LuaState (the engine's Lua bridge, outside code that no registry serves).
// It hands the Lua work on to LuaJ and keeps a Lua 5.1 style value stack of its own: positive
// indices count from the bottom of the current frame, negative ones from its top, and
// REGISTRYINDEX names the registry. A Lua call into a NamedJavaFunction runs in a fresh frame that
// holds only its arguments.
package com.naef.jnlua;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;
	public static final int MULTRET = -1;
	/** What ref answers for a nil value. */
	public static final int REFNIL = -1;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final Deque<Integer> freeRefs = new ArrayDeque<Integer>();
	private int nextRef = 1;
	private final Deque<ArrayList<LuaValue>> frames = new ArrayDeque<ArrayList<LuaValue>>();

	public LuaState() {
		frames.push(new ArrayList<LuaValue>());
	}

	private ArrayList<LuaValue> frame() {
		return frames.peek();
	}

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int position = index > 0 ? index - 1 : frame().size() + index;
		if (index == 0 || position < 0 || position >= frame().size()) {
			return LuaValue.NONE;
		}
		return frame().get(position);
	}

	private void push(LuaValue value) {
		frame().add(value);
	}

	private LuaValue popValue() {
		return frame().remove(frame().size() - 1);
	}

	// Stack

	public int getTop() {
		return frame().size();
	}

	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			popValue();
		}
	}

	public void pushValue(int index) {
		push(value(index));
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushString(byte[] bytes) {
		push(bytes == null ? LuaValue.NIL : LuaValue.valueOf(bytes));
	}

	// Types and values

	public boolean isNil(int index) {
		return value(index).isnil();
	}

	public boolean isBoolean(int index) {
		return value(index).isboolean();
	}

	public boolean isNumber(int index) {
		return value(index).isnumber();
	}

	public boolean isString(int index) {
		return value(index).isstring();
	}

	public boolean isTable(int index) {
		return value(index).istable();
	}

	public boolean isFunction(int index) {
		return value(index).isfunction();
	}

	public boolean toBoolean(int index) {
		return value(index).toboolean();
	}

	public double toNumber(int index) {
		LuaValue number = value(index).tonumber();
		return number.isnil() ? 0 : number.todouble();
	}

	public int toInteger(int index) {
		LuaValue number = value(index).tonumber();
		return number.isnil() ? 0 : (int) (long) number.todouble();
	}

	/** As lua_tolstring, a number is turned into a string in its stack slot (which confuses next on a key). */
	public String toString(int index) {
		LuaValue v = value(index);
		if (v.type() == LuaValue.TNUMBER && index != REGISTRYINDEX) {
			v = LuaValue.valueOf(v.tojstring());
			frame().set(index > 0 ? index - 1 : frame().size() + index, v);
		}
		return v.isstring() ? v.tojstring() : null;
	}

	public byte[] toByteArray(int index) {
		LuaValue v = value(index);
		if (!v.isstring()) {
			return null;
		}
		LuaString s = v.strvalue();
		byte[] bytes = new byte[s.length()];
		s.copyInto(0, bytes, 0, bytes.length);
		return bytes;
	}

	/** Converts the value to a Java object of the given type; arrays are taken from Lua lists. */
	public <T> T toJavaObject(int index, Class<T> type) {
		LuaValue v = value(index);
		if (type.isArray() && v.istable()) {
			int length = v.length();
			Object array = Array.newInstance(type.getComponentType(), length);
			for (int i = 0; i < length; i++) {
				Array.set(array, i, toJava(v.get(i + 1), type.getComponentType()));
			}
			return type.cast(array);
		}
		return type.cast(toJava(v, type));
	}

	private static Object toJava(LuaValue v, Class<?> type) {
		if (v.isnil()) {
			return null;
		}
		if (type == String.class) {
			if (!v.isstring()) {
				throw new ClassCastException("not a string: " + v.typename());
			}
			return v.tojstring();
		}
		if (v.isboolean()) {
			return v.toboolean();
		}
		if (v.isnumber()) {
			return v.todouble();
		}
		if (v.isstring()) {
			return v.tojstring();
		}
		return v;
	}

	public String checkString(int index) {
		LuaValue v = value(index);
		if (!v.isstring()) {
			throw new LuaRuntimeException("bad argument #" + index + " (string expected, got "
					+ v.typename() + ")");
		}
		return v.tojstring();
	}

	// Tables

	public void newTable() {
		push(new LuaTable());
	}

	public void newTable(int arrayCount, int recordCount) {
		push(new LuaTable(arrayCount, recordCount));
	}

	public void getTable(int index) {
		LuaValue table = value(index);
		LuaValue key = popValue();
		push(protect(table, key, null));
	}

	public void setTable(int index) {
		LuaValue table = value(index);
		LuaValue v = popValue();
		LuaValue key = popValue();
		protect(table, key, v);
	}

	public void getField(int index, String key) {
		push(protect(value(index), LuaValue.valueOf(key), null));
	}

	public void setField(int index, String key) {
		LuaValue table = value(index);
		protect(table, LuaValue.valueOf(key), popValue());
	}

	public void rawGet(int index, int key) {
		push(value(index).rawget(key));
	}

	public void rawSet(int index, int key) {
		LuaValue table = value(index);
		table.rawset(key, popValue());
	}

	/** Pops a key and pushes the next key and value of the table; false at its end. */
	public boolean next(int index) {
		LuaValue table = value(index);
		Varargs next = table.next(popValue());
		if (next.arg1().isnil()) {
			return false;
		}
		push(next.arg1());
		push(next.arg(2));
		return true;
	}

	private static LuaValue protect(LuaValue table, LuaValue key, LuaValue v) {
		try {
			if (v == null) {
				return table.get(key);
			}
			table.set(key, v);
			return null;
		} catch (LuaError e) {
			throw new LuaRuntimeException(e.getMessage(), e);
		}
	}

	public void getGlobal(String name) {
		push(globals.get(name));
	}

	public void setGlobal(String name) {
		globals.set(name, popValue());
	}

	// References

	/** Pops the top value into the table (the registry) and returns its key. */
	public int ref(int index) {
		LuaValue v = popValue();
		if (v.isnil()) {
			return REFNIL;
		}
		int key = freeRefs.isEmpty() ? nextRef++ : freeRefs.pop();
		value(index).rawset(key, v);
		return key;
	}

	public void unref(int index, int reference) {
		if (reference > 0) {
			value(index).rawset(reference, LuaValue.NIL);
			freeRefs.push(reference);
		}
	}

	// Functions and chunks

	/** Makes the global table moduleName (nested for dotted names), adds the functions and leaves it on the stack. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaValue table = globals;
		for (String part : moduleName.split("\\.")) {
			LuaValue inner = table.get(part);
			if (!inner.istable()) {
				inner = new LuaTable();
				table.set(part, inner);
			}
			table = inner;
		}
		for (NamedJavaFunction function : functions) {
			table.set(function.getName(), wrap(function));
		}
		push(table);
	}

	private LuaValue wrap(final NamedJavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> frame = new ArrayList<LuaValue>();
				for (int i = 1; i <= args.narg(); i++) {
					frame.add(args.arg(i));
				}
				frames.push(frame);
				try {
					int count = function.invoke(LuaState.this);
					LuaValue[] results = new LuaValue[count];
					for (int i = 0; i < count; i++) {
						results[i] = frame.get(frame.size() - count + i);
					}
					return LuaValue.varargsOf(results);
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e.getMessage() != null ? e.getMessage() : e.toString());
				} finally {
					frames.pop();
				}
			}

			@Override
			public String tojstring() {
				return "function: " + function.getName();
			}
		};
	}

	public void load(String chunk, String chunkName) {
		try {
			push(globals.load(chunk, chunkName));
		} catch (LuaError e) {
			throw new LuaRuntimeException(e.getMessage(), e);
		}
	}

	/** Calls the function below the nargs arguments on top, leaving nresults results (all for MULTRET). */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) {
			args[i] = popValue();
		}
		LuaValue function = popValue();
		Varargs results;
		try {
			results = function.invoke(LuaValue.varargsOf(args));
		} catch (LuaError e) {
			throw new LuaRuntimeException(e.getMessage(), e);
		}
		int count = nresults == MULTRET ? results.narg() : nresults;
		for (int i = 1; i <= count; i++) {
			push(results.arg(i));
		}
	}
}
