/*
 * Unit-tests LuaHelper's bridge between Java values and a bare LuaState, plus StringPeek masking
 * and IabResult messages, without starting a game. Values are pushed from Java, bound to globals,
 * then read back by running small Lua chunks through lua(), which leaves the stack as it found it;
 * asserts on getTop check that helpers pop what they push.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.naef.jnlua.LuaState;
import com.qualetra.fgextension.purchasing.IabHelper;
import com.qualetra.fgextension.purchasing.IabResult;
import com.qualetra.helper.StringPeek;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LuaHelperTest {

	private final LuaState L = new LuaState();

	/** Runs a Lua chunk and returns its one result as a string. */
	private String lua(String chunk) {
		// load pushes the compiled chunk and call(0, 1) replaces it with exactly one result, which
		// the pop below removes again.
		L.load(chunk, "test");
		L.call(0, 1);
		String result = L.toString(-1);
		L.pop(1);
		return result;
	}

	@Test
	public void pushTurnsMapsListsAndJsonIntoOneLuaTable() throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", "sword");
		map.put("count", 3);
		map.put("price", 1.5f);
		map.put("owned", true);
		map.put("tags", new ArrayList<Object>(Arrays.asList("sharp", 2.25)));
		map.put("json", new JSONObject("{\"id\": \"x1\", \"inner\": {\"n\": 7}}"));
		LuaHelper.push(L, map);
		assertEquals(1, L.getTop());
		L.setGlobal("t");
		// Worked check: the int 3 and the float 1.5f come back as Lua numbers printed as 3 and
		// 1.5, the list becomes a sequence of length 2, and the nested JSONObject becomes a nested
		// table, reachable as t.json.inner.n.
		assertEquals("sword 3 1.5 true 2 sharp 2.25 x1 7", lua("return table.concat({ t.name, t.count, t.price, tostring(t.owned),"
				+ " #t.tags, t.tags[1], t.tags[2], t.json.id, t.json.inner.n }, ' ')"));
	}

	@Test
	public void nullLongAndJsonNullTakeOneSlotEach() throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("big", 1234567890123L);
		map.put("none", null);
		map.put("list", new ArrayList<Object>(Arrays.asList("a", null, 5L, "d")));
		// JSON parses a large integer as a Long, and null as JSONObject.NULL
		map.put("json", new JSONObject("{\"id\": 9876543210, \"gone\": null, \"name\": \"x\"}"));
		map.put("after", "kept");
		LuaHelper.push(L, map);
		assertEquals(1, L.getTop());
		L.setGlobal("t");
		// Each null, Long and JSONObject.NULL takes exactly one slot: 'd' stays at index 4 of the
		// list, and the key after them still reads 'kept'.
		assertEquals("1234567890123 nil a nil 5 d 9876543210 nil x kept", lua("return table.concat({ t.big, tostring(t.none),"
				+ " t.list[1], tostring(t.list[2]), t.list[3], t.list[4], t.json.id, tostring(t.json.gone), t.json.name, t.after }, ' ')"));

		// and as a callback's arguments
		L.load("return function(a, b) got = tostring(a) .. ' ' .. tostring(b) end", "f");
		L.call(0, 1);
		// L.ref pops the function pushed above and returns its registry key; Lua sees the null and
		// the Long as nil and 7, and the empty stack afterwards shows neither the function nor the
		// arguments remain.
		LuaHelper.callFunction(L, L.ref(LuaState.REGISTRYINDEX), null, 7L);
		assertEquals("nil 7", lua("return got"));
		assertEquals(0, L.getTop());
	}

	@Test
	public void validateSignatureChecksFromTheTopDown() {
		L.pushNumber(1);
		L.pushString("s");
		L.newTable();
		L.load("return function() end", "f");
		L.call(0, 1);
		// stack: 1, "s", {}, function
		assertTrue(LuaHelper.validateSignature(L, "nstf"));
		assertTrue(LuaHelper.validateSignature(L, "n?t?"));
		assertTrue(LuaHelper.validateSignature(L, "f"));
		assertFalse(LuaHelper.validateSignature(L, "t"));
		assertFalse(LuaHelper.validateSignature(L, "f?"));
		assertFalse(LuaHelper.validateSignature(L, "nf"));
		assertFalse(LuaHelper.validateSignature(L, "s?"));
	}

	@Test
	public void getStringArrayFromStackReadsTheListOnTop() {
		L.load("return { 'gold', 'gems', 3 }", "list");
		L.call(0, 1);
		assertEquals(Arrays.asList("gold", "gems", "3"), LuaHelper.getStringArrayFromStack(L));
		assertEquals(1, L.getTop());
		assertTrue(L.isTable(-1));
	}

	@Test
	public void callFunctionSkipsNoReferenceAndUnrefFreesIt() {
		L.load("calls = {} return function(...) calls[#calls + 1] = table.concat({ ... }, ',') end", "f");
		L.call(0, 1);
		int ref = L.ref(LuaState.REGISTRYINDEX);
		// Negative values are not references, so these two calls do nothing; calls gets three
		// entries, the last one empty because callAndUnrefFunction passes no arguments.
		LuaHelper.callFunction(L, -2);
		LuaHelper.callFunction(L, -2, "skipped");
		LuaHelper.callFunction(L, ref, "a", 2);
		LuaHelper.callFunction(L, ref, "a", "b", "c", "d");
		LuaHelper.callAndUnrefFunction(L, ref);
		assertEquals("3: a,2 / a,b,c,d / ", lua("return #calls .. ': ' .. table.concat(calls, ' / ')"));
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		assertTrue(L.isNil(-1));
	}

	@Test
	public void showOnlyXFirstCharsStarsTheRest() {
		assertEquals("se****", StringPeek.showOnlyXFirstChars("secret", 2));
		assertEquals("***", StringPeek.showOnlyXFirstChars("abc", 0));
		assertEquals("abc", StringPeek.showOnlyXFirstChars("abc", 5));
		assertEquals("", StringPeek.showOnlyXFirstChars(null, 5));
	}

	@Test
	public void iabResultMessageAndSuccess() {
		// The message is the given text followed by the response description in brackets; a blank
		// or null text leaves just the description.
		assertEquals("Item not available (response: " + IabHelper.getResponseDesc(4) + ")",
				new IabResult(4, "Item not available", "sword").getMessage());
		assertEquals(IabHelper.getResponseDesc(0), new IabResult(0, " ", null).getMessage());
		assertEquals(IabHelper.getResponseDesc(1), new IabResult(1, null, null).getMessage());
		assertTrue(new IabResult(0, null, null).isSuccess());
		assertTrue(new IabResult(1, null, null).isFailure());
		assertTrue(new IabResult(-1005, null, null).isFailure());
	}
}
