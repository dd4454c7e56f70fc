/*
 * Bridges interstitial ad callbacks to Lua handlers. registerEventHandler reads up to six
 * functions from a Lua table on top of the stack and stores each as a registry reference, together
 * with the LuaState. The delegate callbacks later fetch those references and call them.
 * shouldRequestInterstitial and shouldDisplayInterstitial let a handler's boolean result override
 * a default of true, and four did... callbacks only notify Lua. Every other callback is empty or
 * returns false.
 */
package com.qualetra.fgextension;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.naef.jnlua.LuaState;

public class CoronaChartboostDelegate implements ChartboostDelegate
{

    // Lua Functions
    private static int LUA_NOREF = -2;
    private int m_luaRequestInterstitialFn = LUA_NOREF;
    private int m_luaDisplayInterstitialFn = LUA_NOREF;
    private int m_luaFailedToLoadFn = LUA_NOREF;
    private int m_luaInterstitialClickedFn = LUA_NOREF;
    private int m_luaInterstitialClosedFn = LUA_NOREF;
    private int m_luaInterstitialDismissedFn = LUA_NOREF;
    /**
     * Set only by registerEventHandler. Until then it stays null, which the callbacks tolerate
     * because every reference still equals LUA_NOREF.
     */
    private LuaState m_luaState = null;

    /**
     * Looks up funcname in the table at the stack top. If the value is a function, it is moved
     * into the registry and its reference is returned; otherwise the value is popped and LUA_NOREF
     * is returned. Either way the stack ends at its starting height, and nothing is pushed when
     * the top is not a table.
     */
    private int getCallbackFn(LuaState L, String funcname)
    {
        int ref = LUA_NOREF;
        if (L.isTable(-1))
        {
            L.pushString(funcname);
            // The key now sits above the table, so the table is at -2; getTable replaces the key
            // with table[funcname].
            L.getTable(-2);
            if (L.isFunction(-1))
            {
                // ref pops the function off the stack while storing it.
                ref = L.ref(LuaState.REGISTRYINDEX);
            } else
            {
                L.pop(1);
            }
        }
        return ref;
    }

    /**
     * The handler table must be on top of the stack and is not popped here. A later call replaces
     * all six references and releases the earlier ones.
     */
    public void registerEventHandler(LuaState L)
    {
        // On the first call there are no earlier references to release.
        if (m_luaState != null)
        {
            for (int ref : new int[] { m_luaRequestInterstitialFn, m_luaDisplayInterstitialFn, m_luaFailedToLoadFn,
                    m_luaInterstitialClickedFn, m_luaInterstitialClosedFn, m_luaInterstitialDismissedFn })
            {
                m_luaState.unref(LuaState.REGISTRYINDEX, ref);
            }
        }
        m_luaRequestInterstitialFn = this.getCallbackFn(L, "shouldRequestInterstitial");
        m_luaDisplayInterstitialFn = this.getCallbackFn(L, "shouldDisplayInterstitial");
        m_luaFailedToLoadFn = this.getCallbackFn(L, "didFailToLoadInterstitial");
        m_luaInterstitialClickedFn = this.getCallbackFn(L, "didClickInterstitial");
        m_luaInterstitialClosedFn = this.getCallbackFn(L, "didCloseInterstitial");
        m_luaInterstitialDismissedFn = this.getCallbackFn(L, "didDismissInterstitial");
        // Kept because the callbacks receive no LuaState and must push and call on this one.
        m_luaState = L;
    }

    public boolean shouldRequestInterstitialsInFirstSession()
    {
        return false;
    }

    public boolean shouldRequestInterstitial(String location)
    {

        boolean shouldRequest = true;

        // Without a handler the default of true is returned.
        if (m_luaRequestInterstitialFn != LUA_NOREF)
        {
            m_luaState.rawGet(LuaState.REGISTRYINDEX, m_luaRequestInterstitialFn);
            m_luaState.pushString("");
            // One argument and one result: the handler's return value is left on top, nil if it
            // returned nothing.
            m_luaState.call(1, 1);

            // A non-boolean result, e.g. nil or a number, keeps the default of true.
            if (m_luaState.isBoolean(-1))
            {
                shouldRequest = m_luaState.toBoolean(-1);
            }
            // Pops the result so the stack ends where it began.
            m_luaState.pop(1);
        }

        return shouldRequest;
    }

    public boolean shouldDisplayInterstitial(String location)
    {

        boolean shouldDisplay = true;

        // Same scheme as shouldRequestInterstitial: the default is true, overridden only by a
        // boolean result.
        if (m_luaDisplayInterstitialFn != LUA_NOREF)
        {
            m_luaState.rawGet(LuaState.REGISTRYINDEX, m_luaDisplayInterstitialFn);
            m_luaState.pushString("");
            m_luaState.call(1, 1);

            if (m_luaState.isBoolean(-1))
            {
                shouldDisplay = m_luaState.toBoolean(-1);
            }
            m_luaState.pop(1);
        }

        return shouldDisplay;
    }

    public void didCacheInterstitial(String location)
    {
    }

    /**
     * This overload, which takes an error object, does nothing; the Lua failure handler is called
     * only from the one-argument overload.
     */
    public void didFailToLoadInterstitial(String location,
                                          CBError.CBImpressionError error)
    {
    }

    public void didDismissInterstitial(String location)
    {

        if (m_luaInterstitialDismissedFn != LUA_NOREF)
        {
            m_luaState.rawGet(LuaState.REGISTRYINDEX, m_luaInterstitialDismissedFn);
            m_luaState.pushString("");
            // Zero results are requested, so nothing is left on the stack to pop.
            m_luaState.call(1, 0);
        }

    }

    public void didCloseInterstitial(String location)
    {

        if (m_luaInterstitialClosedFn != LUA_NOREF)
        {
            m_luaState.rawGet(LuaState.REGISTRYINDEX, m_luaInterstitialClosedFn);
            m_luaState.pushString("");
            m_luaState.call(1, 0);
        }

    }

    public void didClickInterstitial(String location)
    {

        if (m_luaInterstitialClickedFn != LUA_NOREF)
        {
            m_luaState.rawGet(LuaState.REGISTRYINDEX, m_luaInterstitialClickedFn);
            m_luaState.pushString("");
            m_luaState.call(1, 0);
        }

    }

    public void didShowInterstitial(String location)
    {
    }

    public void didFailToLoadInterstitial(String location)
    {

        if (m_luaFailedToLoadFn != LUA_NOREF)
        {
            m_luaState.rawGet(LuaState.REGISTRYINDEX, m_luaFailedToLoadFn);
            m_luaState.pushString("");
            m_luaState.call(1, 0);
        }

    }

    public boolean shouldDisplayLoadingViewForMoreApps()
    {

        // More Apps is turned off: each of its should... methods returns false and its did...
        // callbacks are empty.
        return false;
    }

    public boolean shouldRequestMoreApps()
    {

        return false;
    }

    public boolean shouldDisplayMoreApps()
    {

        return false;
    }

    public void didFailToLoadMoreApps(CBError.CBImpressionError error)
    {

    }

    public void didCacheMoreApps()
    {

    }

    public void didShowMoreApps()
    {

    }

    public void didClickMoreApps()
    {

    }

    public void didDismissMoreApps()
    {

    }

    public void didCloseMoreApps()
    {

    }

    public void didFailToRecordClick(String location, CBError.CBClickError error)
    {

    }

    public boolean shouldPauseClickForConfirmation(Chartboost.CBAgeGateConfirmation confirmation)
    {

        return false;
    }

}
