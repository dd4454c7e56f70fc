/*
 * Exposes a native Android text field, the soft keyboard and the clipboard to Lua as the module
 * fgextension.softkeyboard, registered by initLuaBinding on the singleton. Each Lua call returns
 * at once. Work that touches views or the clipboard is posted to the UI thread with runOnUiThread.
 * Results going back to Lua (clipboard text, the done key) are wrapped in a CoronaRuntimeTask and
 * handed to CoronaExecuteWithSaveThread, reaching the Lua globals askOnClipboardResult and
 * onDonePressed. The text view, its input filter and the done-key receiver live in static fields
 * that every binding shares: showEditText creates the view, later calls reuse it, and hideEditText
 * destroys it and clears the field.
 */
package com.qualetra.fgextension;

import android.content.Context;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class SoftKeyboardAndroidBinding {
    
    private static final String TAG = "SoftKeyboardAndroidBinding";

    /**
     * Lazily creates the instance on the first call and returns that same instance afterwards.
     */
    public static  SoftKeyboardAndroidBinding getInstance() {
        if (m_instance == null) {
            m_instance = new SoftKeyboardAndroidBinding();
        }

        return m_instance;
    }

    private static SoftKeyboardAndroidBinding m_instance = null;
    /**
     * The one text view shown over the Corona content, null while no field is shown; it is set and
     * cleared on the UI thread and read by getText on the Lua side.
     */
    private static CoronaEditText m_edittext = null;
    /**
     * The last filter built by setInputFilter; it is applied to the view when the view is created,
     * and to an existing view when the filter is set.
     */
    private static InputFilter m_inputfilter = null;
    /**
     * Receives the done-key notification; it is set to the showEditText binding on each call but
     * handed to the view only when the view is created.
     */
    private static EnterWatcher m_enterwatcher = null;

    // lua callbacks
    private static String ASK_ON_CLIPBOARD_RESULT = "askOnClipboardResult";
    /**
     * Like askOnClipboardResult, this global is looked up when a result is delivered, so Lua may
     * define or replace it after the request; a non-function value means nothing is called.
     */
    private static String ON_DONE_PRESSED = "onDonePressed";

    /**
     * Registers every binding under one module name, so it needs the runtime's Lua state to exist.
     */
    public void initLuaBinding(CoronaRuntime runtime) {
        LuaState L = runtime.getLuaState();

        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new LuaIsSoftKeyboardBindingAvailable(),
            new LuaSetInputFilterBinding(),
            new LuaShowSoftKeyboardBinding(),
            new LuaHideSoftKeyboardBinding(),
            new LuaShowEditTextBinding(),
            new LuaHideEditTextBinding(),
            new LuaGetTextBinding(),
            new LuaGetClipboardContentBinding(),
            new LuaCopyToClipboardBinding(),
        };

        L.register("fgextension.softkeyboard", luaFunctions);
        // register leaves the module table on the Lua stack; popping it returns the stack to how
        // the caller left it.
        L.pop(1);
    }

    /**
     * getFromClipboard returns nothing to Lua directly; the clipboard text arrives later as the
     * single argument of the global askOnClipboardResult.
     */
    public class LuaGetClipboardContentBinding implements NamedJavaFunction {

        private LuaState clipboardLuaState;

        @Override
        public String getName() {
            return "getFromClipboard";
        }

        @Override
        public int invoke(LuaState L) {

            // The task reads this field when it runs, so every pending delivery uses the state
            // from the latest call.
            clipboardLuaState = L;            

            Runnable pull = new Runnable() {

                @Override
                public void run() {
                    // Only the service is fetched on the UI thread; the text is read when the task
                    // runs, so it reflects the clipboard at delivery time, not at the Lua call.
                    final ClipboardManager clipboard = (ClipboardManager) CoronaEnvironment.getCoronaActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        public void executeUsing(CoronaRuntime runtime) {
                            // Any exception here is printed and the callback is not called. An
                            // empty clipboard is passed on as an empty string.
                            try {
                                clipboardLuaState.getGlobal(ASK_ON_CLIPBOARD_RESULT);
                                if (clipboardLuaState.isFunction(-1)) {
                                    CharSequence text = clipboard.getText();
                                    clipboardLuaState.pushString(text == null ? "" : text.toString());
                                    clipboardLuaState.call(1, 0);
                                }                                
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };

                    // The Lua call happens inside executeUsing of the CoronaRuntimeTask, not on
                    // the UI thread that created it.
                    CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);
                }
            };

            CoronaEnvironment.getCoronaActivity().runOnUiThread(pull);

            return 0;
        }

    }

    public class LuaCopyToClipboardBinding implements NamedJavaFunction {

        @Override
        public String getName() {
            return "pushToClipboard";
        }

        @Override
        public int invoke(LuaState L) {
            // Only a string on top of the stack is used; any other value, or no argument, makes
            // pushToClipboard do nothing. The string is captured in a final local because the
            // write happens later on the UI thread.
            if (L.isString(-1)) {
                final String stringToPush = L.toString(-1);

                Runnable push = new Runnable() {

                    @Override
                    public void run() {
                        final ClipboardManager clipboard = (ClipboardManager) CoronaEnvironment.getCoronaActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(stringToPush);
                    }
                };

                CoronaEnvironment.getCoronaActivity().runOnUiThread(push);
            }
            return 0;
        }

    }

    public class LuaHideSoftKeyboardBinding implements NamedJavaFunction {

        @Override
        public String getName() {
            return "hideKeyboard";
        }

        @Override
        public int invoke(LuaState L) {
            // Checked here so nothing is posted without a view, and again inside run because
            // hideEditText may clear the field before the UI thread reaches this runnable.
            if (m_edittext != null) {
                Runnable hideKeyboard = new Runnable() {
                
                    @Override
                    public void run() {
                        if (m_edittext != null) {
                            InputMethodManager imm = (InputMethodManager) CoronaEnvironment.getCoronaActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(m_edittext.getWindowToken(), 0);
                        }
                    }
                };

                CoronaEnvironment.getCoronaActivity().runOnUiThread(hideKeyboard);
            }
            return 0;
        }
    }

    public class LuaShowSoftKeyboardBinding implements NamedJavaFunction {

        @Override
        public String getName() {
            return "showKeyboard";
        }

        @Override
        public int invoke(LuaState L) {
            Runnable showKeyboard = new Runnable() {
            
                @Override
                public void run() {
                    try {
                        if (m_edittext != null) {
                            // Focus comes first so the view is the input target; if the view
                            // lacked focus, this also fires the focus listener from showEditText,
                            // which asks for the keyboard too.
                            m_edittext.requestFocus();
                            InputMethodManager imm = (InputMethodManager) CoronaEnvironment.getCoronaActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            // SHOW_FORCED asks for the keyboard even when the system would not
                            // open it on its own.
                            imm.showSoftInput(m_edittext, InputMethodManager.SHOW_FORCED);
                        }
                    }
                    catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                    }
                }
            };

            // Posted even when no view exists yet, because the null check runs on the UI thread
            // after any earlier posted showEditText has created the view.
            CoronaEnvironment.getCoronaActivity().runOnUiThread(showKeyboard);
            return 0;
        }
    }

    public class LuaHideEditTextBinding implements NamedJavaFunction {

        @Override
        public String getName() {
            return "hideEditText";
        }

        @Override
        public int invoke(LuaState L) {
            Log.d(TAG,"destroying edittext");
            if (m_edittext != null) {
                Runnable hideKeyboard = new Runnable() {

                    @Override
                    public void run() {
                        // A second hideEditText posted before this ran finds the view gone.
                        if (m_edittext == null) {
                            return;
                        }
                        InputMethodManager imm = (InputMethodManager) CoronaEnvironment.getCoronaActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden through the view's window token before the view
                        // is destroyed and dropped, while the token can still be read.
                        imm.hideSoftInputFromWindow(m_edittext.getWindowToken(), 0);

                        m_edittext.destroy();
                        // Clearing the field lets the next showEditText create a fresh view.
                        m_edittext = null;
                    }
                };

                CoronaEnvironment.getCoronaActivity().runOnUiThread(hideKeyboard);
            }
            return 0;
        }

    }

    /**
     * showEditText builds or updates the field, and also serves as the EnterWatcher whose
     * userFinished reports the done key to Lua.
     */
    public class LuaShowEditTextBinding implements NamedJavaFunction, EnterWatcher {

        private LuaState luaState;
        
        @Override
        public String getName() {
            return "showEditText";
        }

        @Override
        public int invoke(LuaState L) {

            // Saved for userFinished, which calls into Lua later through this state.
            luaState = L;

            // Eleven arguments are expected. Since index -1 is the last argument, Lua passes them
            // as showEditText(blue, green, red, alpha, multiline, height, width, y, x, fontSize,
            // text). Any type mismatch logs and returns without touching the view.
            if (!L.isString(-1)
                    || !L.isNumber(-2) || !L.isNumber(-3)
                    || !L.isNumber(-4) || !L.isNumber(-5)
                    || !L.isNumber(-6) || !L.isBoolean(-7)
                    || !L.isNumber(-8) || !L.isNumber(-9)
                    || !L.isNumber(-10) || !L.isNumber(-11)) {
                Log.d(TAG, "Wrong luastack format. Skipping show edit text!");
                return 0;
            }
            final String initialText = L.toString(-1);
            final int initialFontSize = L.toInteger(-2);
            final int initialX = L.toInteger(-3);
            final int initialY = L.toInteger(-4);
            final int initialWidth = L.toInteger(-5);
            final int initialHeight = L.toInteger(-6);
            final boolean multiline = L.toBoolean(-7);
            final int initialAlpha = L.toInteger(-8);
            final int initialRed = L.toInteger(-9);
            final int initialGreen = L.toInteger(-10);
            final int initialBlue = L.toInteger(-11);

            // Set before posting so that a view created in run gets this binding as its watcher.
            m_enterwatcher = this;

            try {
                Runnable createEditText = new Runnable() {
                
                    @Override
                    public void run() {
                        
                        // Width, height and margins are in pixels and put the view's top-left
                        // corner at (x, y) of the overlay; the same params are reapplied below to
                        // a view that already exists.
                        FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(initialWidth, initialHeight);
                        rl.gravity = Gravity.LEFT | Gravity.TOP;
                        rl.leftMargin = initialX;
                        rl.topMargin = initialY;

                        // create new only in first call. otherwise keep old.
                        if (m_edittext == null) {
                            // multiline and the watcher take effect only here, so a later call
                            // with a different multiline value keeps the first one.
                            m_edittext = new CoronaEditText(CoronaEnvironment.getCoronaActivity(), m_enterwatcher, multiline);

                            CoronaEnvironment.getCoronaActivity().getOverlayView().addView(m_edittext, rl);

                            m_edittext.setGravity(Gravity.LEFT | Gravity.TOP);
                            m_edittext.setPadding(0, 0, 0, 0);
                            // A filter set before the first show is applied now; one set later is
                            // applied by setInputFilter itself.
                            if (m_inputfilter != null) {
                                m_edittext.setFilters(new InputFilter[]{m_inputfilter});
                            }
                        }
                        else {
                            Log.d(TAG, "EditText exists already. Skipping...");
                        }

                        // set old and new values
                        m_edittext.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialFontSize);
                        // Each call replaces the text, so an existing view loses what was typed
                        // and shows initialText; the font size just above is in raw pixels, not
                        // scaled units.
                        m_edittext.setText(initialText, TextView.BufferType.EDITABLE);
                        // Alpha applies to both the background and the text, and the text is
                        // always black: alpha 128 with 255, 255, 255 gives a half-transparent
                        // white box with half-transparent black text.
                        m_edittext.setBackgroundColor(Color.argb(initialAlpha,
                                initialRed, initialGreen, initialBlue));
                        m_edittext.setTextColor(Color.argb(initialAlpha, 0, 0, 0));
                        m_edittext.setLayoutParams(rl);
                        // Puts the caret after the last character; for "abc" the selection is set
                        // to 3.
                        m_edittext.setSelection(m_edittext.getText().length());
                        // Shows the keyboard when the view gains focus. The field and its parent
                        // are checked first because the view may have been destroyed or detached
                        // by then.
                        final Runnable runOnHasFocus = new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "running on focus change thread, has parent? "+
                                        (m_edittext != null && m_edittext.getParent() != null));
                                // also check for parent due to weird onfocuschange behaviour
                                if (m_edittext != null && m_edittext.getParent() != null) {
                                    
                                    InputMethodManager imm = (InputMethodManager) CoronaEnvironment.getCoronaActivity().
                                            getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(m_edittext, InputMethodManager.SHOW_FORCED);
                                }
                            }
                        };

                        // onFocusChange already runs on the UI thread, where runOnUiThread
                        // executes the runnable at once; losing focus does nothing. The listener
                        // is replaced on every call.
                        m_edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                            if(hasFocus)
                                CoronaEnvironment.getCoronaActivity().runOnUiThread(runOnHasFocus);
                            }
                        });
                    }
                };

                CoronaEnvironment.getCoronaActivity().runOnUiThread(createEditText);
            }
            catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
            return 0;
        }

        @Override
        public void userFinished() {
            Log.d(TAG, "Pressed softkeyboard done.");
            CoronaRuntimeTask task = new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            luaState.getGlobal(ON_DONE_PRESSED);
                            if (luaState.isFunction(-1)) {
                                luaState.pushString("true");
                                luaState.call(1, 0);
                            }                                
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                CoronaExecuteWithSaveThread.createAndSendCoronaEvent(task);           
        }

    }

    /**
     * setInputFilter takes a Lua array of strings and limits typed or pasted text to those
     * characters, plus whitespace and newlines.
     */
    public class LuaSetInputFilterBinding implements NamedJavaFunction {

        private String[] filterForString;

        @Override
        public String getName() {
            return "setInputFilter";
        }

        @Override
        public int invoke(LuaState L) {
            if (L.isTable(-1)) {
    
                // The table becomes a String array. Each entry is compared with a one-character
                // string, so only single-character entries can ever match.
                filterForString = L.toJavaObject(-1, String[].class);
                Log.d(TAG, "got filter char: "+filterForString);

               // The filter reads filterForString when it runs, so it checks the array from the
               // latest setInputFilter call.
               m_inputfilter = new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int end,
                        Spanned dest, int dstart, int dend) {

                    // The kept part of source[start, end) is returned, and Android uses a returned
                    // sequence as the replacement for that range. With the filter {"a", "b"}, the
                    // input "a1 b" gives "a b"; isSpaceChar keeps the space.
                    CharSequence resultCharSequence = source.subSequence(start, end);

                    // we assume that if the editable is a spannableStringBuilder then
                    // we can remove non-valid characters from the sequence.
                    if (resultCharSequence instanceof SpannableStringBuilder) {
                        // iterate backwards so deletions don't shift the characters still to check
                        SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) resultCharSequence;
                        // subSequence made a new builder, so deletions change resultCharSequence,
                        // keep spans on the remaining characters, and leave the source text
                        // unmodified.
                        for (int i = resultCharSequence.length() - 1; i >= 0; i--) {
                            char currentChar = resultCharSequence.charAt(i);
                            if (!isValidCharacter(currentChar)
                                    && !Character.isSpaceChar(currentChar)) {
                                sourceAsSpannableBuilder.delete(i, i+1);
                            }
                        }
                    }
                    // otherwise we replace it with a string where we only put those we find ok in.
                    else {
                        // Input without spans is rebuilt as a plain String.
                        StringBuilder filteredStringBuilder = new StringBuilder();
                        for (int i = 0; i < resultCharSequence.length(); i++) {
                            char currentChar = resultCharSequence.charAt(i);
                            if (isValidCharacter(currentChar)
                                    || Character.isSpaceChar(currentChar)) {
                                filteredStringBuilder.append(currentChar);
                            }
                        }

                        resultCharSequence = filteredStringBuilder.toString();
                    }

                    return resultCharSequence;

                }
                };

                if (m_edittext != null) {
                    m_edittext.setFilters(new InputFilter[]{m_inputfilter});
                }
            }
            return 0;
        }

        /**
         * Returns true when c equals any filter entry. A newline is accepted only if the loop runs
         * at least once, so with an empty filter array only space characters get through the
         * filter.
         */
        public boolean isValidCharacter(char c) {
            boolean isvalid = false;

            for (int i = 0; i < filterForString.length; i++) {
                if (filterForString[i].equals(Character.toString(c))
                        || Character.toString(c).equals("\n")) {
                    isvalid = true;
                    break;
                }
            }

            return isvalid;
        }
    }

    public class LuaGetTextBinding implements NamedJavaFunction {

        @Override
        public String getName() {
            return "getText";
        }

        @Override
        public int invoke(LuaState L) {
            int numParams = 0;
            // With no view, no values are returned, which Lua sees as nil. The view is read once,
            // since a hideEditText on the UI thread may clear the field meanwhile.
            CoronaEditText edittext = m_edittext;
            if (edittext != null) {
                Editable s = edittext.getText();
                L.pushString(s.toString());
                numParams++;
            }
            return numParams;
        }

    }

    public class LuaIsSoftKeyboardBindingAvailable implements NamedJavaFunction {

        @Override
        public String getName() {
            return "isFrameworkAvailable";
        }

        /**
         * Pushes one boolean telling whether the class com.filepath.android.SoftKeyboard can be
         * loaded by name; the text view is not involved.
         */
        @Override
        public int invoke(LuaState L) {
            try {

                Class.forName("com.filepath.android.SoftKeyboard");
                L.pushBoolean(true);
                
            } catch (ClassNotFoundException e) {
                L.pushBoolean(false);
            }

            return 1;
        }

    }
}
