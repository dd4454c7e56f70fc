/*
 * Bridges Java values and the Lua stack for callbacks. push converts maps, JSON objects, lists and
 * scalars into Lua values, recursing for nested containers. validateSignature and
 * getStringArrayFromStack read arguments a Lua call left on the stack. The callFunction overloads
 * fetch a function stored in the Lua registry under an integer reference, push up to four
 * arguments and call it, discarding results. The callAndUnrefFunction variants do the same once
 * and then release the reference.
 */
package com.qualetra.fgextension;

import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaHelper {
    /**
     * Matches Lua's own no-reference value, so a callback that was never stored is skipped by
     * every call helper.
     */
    static private int LUA_NOREF = -2;
    // Pseudo-index of the Lua registry
    static private int LUA_REGISTRYINDEX = -10000;

    /**
     * Pushes exactly one value: String, Integer, Float, Double, Long, Boolean, HashMap, JSONObject
     * and ArrayList as their Lua counterparts, and any other type, including null, as nil.
     */
    public static void push(LuaState luaState, Object value) {
        if (value instanceof String) {
            System.out.println("Pushing string \"" + value + "\"");
            luaState.pushString((String) value);
        }
        else if (value instanceof Integer) {
            Integer integer = (Integer) value;
            System.out.println("Pushing int " + integer);
            luaState.pushInteger(integer.intValue());
        }
        else if (value instanceof Float || value instanceof Double || value instanceof Long) {

            // A Float or Long is widened to double, since Lua numbers here are doubles.
            double number = ((Number) value).doubleValue();
            System.out.println("Pushing number " + number);
            luaState.pushNumber(number);
        } else if (value instanceof Boolean) {
            Boolean bool = (Boolean) value;
            System.out.println("Pushing Boolean" + bool);
            luaState.pushBoolean(bool.booleanValue());
        } else if (value instanceof HashMap) {
            System.out.println("Pushing hashmap...");
            HashMap<String, Object> hashtable = (HashMap<String, Object>) value;
            // setField below uses the absolute index tableStackPos, so recursive pushes of nested
            // values on top do not shift where the table is found.
            luaState.newTable(0, hashtable.size());
            // The table is on top of the stack
            int tableStackPos = luaState.getTop();

            Iterator<Map.Entry<String, Object>> it = hashtable.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> pair = it.next();
                push(luaState, pair.getValue());
                System.out.println("Setting field \"" + pair.getKey() + "\"");
                // setField pops the value just pushed, so each entry leaves the stack as it was
                // and only the table remains afterwards.
                luaState.setField(tableStackPos, pair.getKey());
            }
        } else if (value instanceof JSONObject) {
            System.out.println("Pushing JSONObject...");
            JSONObject hashtable = (JSONObject) value;
            luaState.newTable(0, hashtable.length());
            // The table is on top of the stack
            int tableStackPos = luaState.getTop();

            Iterator<String> keys = hashtable.keys();
            while(keys.hasNext() ){
                String key = keys.next();
                Object val;
                try {
                    val = hashtable.get(key);
                    push(luaState, val);
                    // A JSONObject.NULL value is not among the handled types, so it is pushed as
                    // nil and the key ends up absent from the Lua table.
                    luaState.setField(tableStackPos, key);
                } catch (JSONException e) {
                    // On a failed get nothing was pushed, so the stack stays balanced and only
                    // that key is missing.
                    e.printStackTrace();
                }
            }
        } else if (value instanceof ArrayList) {
            System.out.println("Pushing ArrayList...");

            ArrayList<Object> arraylist = (ArrayList<Object>)value;
            luaState.newTable(arraylist.size(), 0);

            int tableStackPos = luaState.getTop();

            for (int i=0; i<arraylist.size(); i++) {
                push(luaState, arraylist.get(i));
                // Lua sequences start at 1: list element 0 is stored under key 1, element 1 under
                // key 2.
                luaState.rawSet(tableStackPos, i+1);
            }
        } else {
            luaState.pushNil();
        }
    }

    /**
     * The first signature character describes the deepest argument. For "sn", i=1 checks index -1
     * (the top) as a number and i=0 checks index -2 as a string. Characters other than t, f, n and
     * s are not checked, and an empty signature returns true.
     */
    public static Boolean validateSignature(LuaState luaState, String expectedSignature) {
        for (int i=expectedSignature.length()-1; i>=0; i--) {
            int stackpos = -expectedSignature.length() + i;
            if (expectedSignature.charAt(i) == 't' && luaState.isTable(stackpos) == false) {
                return false;
            }

            if (expectedSignature.charAt(i) == 'f' && luaState.isFunction(stackpos) == false) {
                return false;
            }

            if (expectedSignature.charAt(i) == 'n' && luaState.isNumber(stackpos) == false) {
                return false;
            }

            if (expectedSignature.charAt(i) == 's' && luaState.isString(stackpos) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Expects a table on top of the stack. The loop starts from a nil key; each next(-2) pops the
     * previous key and pushes the next key and value, and pop(1) drops the value so the key stays
     * for the following step. When next returns false the table is again on top. Order follows
     * Lua's traversal, not necessarily index order.
     */
    public static ArrayList<String> getStringArrayFromStack(LuaState luaState) {
        ArrayList<String> res = new ArrayList<String>();
        luaState.pushNil();
        while(luaState.next(-2)) {
            String value = luaState.toString(-1);

            res.add(value);

            luaState.pop(1);
        }

        return res;
    }

    public static void callFunction(LuaState luaState, int functionRef) {
        if (functionRef != LUA_NOREF) {
            // Pushes the function stored under functionRef; call(0, 0) pops it and drops any
            // results. The reference stays valid, so the same callback can run again.
            luaState.rawGet(LUA_REGISTRYINDEX, functionRef);
            luaState.call(0, 0);
        }
    }

    public static void callAndUnrefFunction(LuaState luaState, int functionRef) {
        if (functionRef != LUA_NOREF) {
            try {
                callFunction(luaState, functionRef);
            } finally {
                // Releases the reference after the call, even when it raised an error. The same
                // functionRef must not be used again afterwards.
                luaState.unref(LUA_REGISTRYINDEX, functionRef);
            }
        }
    }

    public static <T1> void callFunction(LuaState luaState, int functionRef, T1 param1) {
        if (functionRef != LUA_NOREF) {
            luaState.rawGet(LUA_REGISTRYINDEX, functionRef);
            // Logs the function's string form.
            System.out.println("func => " + luaState.toString(-1));
            push(luaState, param1);
            luaState.call(1, 0);
        }
    }

    public static <T1> void callAndUnrefFunction(LuaState luaState, int functionRef, T1 param1) {
        if (functionRef != LUA_NOREF) {
            try {
                callFunction(luaState, functionRef, param1);
            } finally {
                luaState.unref(LUA_REGISTRYINDEX, functionRef);
            }
        }
    }

    public static <T1, T2> void callFunction(LuaState luaState, int functionRef, T1 param1, T2 param2) {
        if (functionRef != LUA_NOREF) {
            luaState.rawGet(LUA_REGISTRYINDEX, functionRef);
            // Arguments are pushed in order, so param1 becomes the callback's first parameter.
            push(luaState, param1);
            push(luaState, param2);
            luaState.call(2, 0);
        }
    }

    public static <T1, T2, T3> void callFunction(LuaState luaState, int functionRef, T1 param1, T2 param2, T3 param3) {
        if (functionRef != LUA_NOREF) {
            luaState.rawGet(LUA_REGISTRYINDEX, functionRef);
            push(luaState, param1);
            push(luaState, param2);
            push(luaState, param3);
            luaState.call(3, 0);
        }
    }

    public static <T1, T2, T3, T4> void callFunction(LuaState luaState, int functionRef, T1 param1, T2 param2,
                                                     T3 param3, T4 param4) {
        if (functionRef != LUA_NOREF) {
            luaState.rawGet(LUA_REGISTRYINDEX, functionRef);
            push(luaState, param1);
            push(luaState, param2);
            push(luaState, param3);
            push(luaState, param4);
            luaState.call(4, 0);
        }
    }
}
