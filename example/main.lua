-- Example game script: calls each fgextension module once and prints what comes back.
local fg = fgextension

local function describe(v)
	if type(v) ~= "table" then return tostring(v) end
	local fields = {}
	for k, x in pairs(v) do fields[#fields + 1] = tostring(k) .. "=" .. describe(x) end
	table.sort(fields)
	return "{" .. table.concat(fields, ", ") .. "}"
end

local function show(label, ...)
	local parts = {}
	for i = 1, select("#", ...) do parts[#parts + 1] = describe((select(i, ...))) end
	print("[example] " .. label .. ": " .. table.concat(parts, "  "))
end

-- Launch arguments and push notifications
show("getAndroidLaunchArgs", getAndroidLaunchArgs())
Runtime:addEventListener("notification", function(event) show("notification event", event) end)
Runtime:addEventListener("facebook", function(event) show("facebook event", event) end)

-- Ads and analytics
show("chartboost.isFrameworkAvailable", fg.chartboost.isFrameworkAvailable())
fg.chartboost.init("example-app-id", "example-app-signature")
timer_chartboost = function()
	fg.chartboost.registerEventHandler({
		shouldRequestInterstitial = function(location) show("chartboost.shouldRequestInterstitial", location) return true end,
		didFailToLoadInterstitial = function(location) show("chartboost.didFailToLoadInterstitial", location) end,
	})
	fg.chartboost.cacheInterstitial("level-end")
	fg.chartboost.showInterstitial()
	show("chartboost.hasCachedInterstitial", fg.chartboost.hasCachedInterstitial("level-end"))
end

show("flurry.isFrameworkAvailable", fg.flurry.isFrameworkAvailable())
fg.flurry.init("EXAMPLEFLURRYKEY")
fg.flurry.logEvent("level_complete", { level = "3", stars = "2" })

fg.crashreporting.init()
fg.crashreporting.reportCrash("example error", "main.lua:1: in main chunk")

show("appsflyer.isFrameworkAvailable", fg.appsflyer.isFrameworkAvailable())
fg.appsflyer.init("player-1", "example-dev-key", "x")
fg.appsflyer.track("tutorial_done")
fg.appsflyer.purchase("EUR", 1.99)

show("hasoffers.isFrameworkAvailable", fg.hasoffers.isFrameworkAvailable())
fg.hasoffers.init("player-1", true, "example-conversion-key", "12345")
fg.hasoffers.mattrack("tutorial_done")
fg.hasoffers.matpurchase("EUR", 1.99)

show("helpshift.isFrameworkAvailable", fg.helpshift.isFrameworkAvailable())
fg.helpshift.init("example-api-key", "example.helpdesk.test", "example-app-id")
fg.helpshift.setUserID("player-1")
fg.helpshift.setUserName("Player One")
fg.helpshift.showFAQ()

show("sponsorpay.isFrameworkAvailable", fg.sponsorpay.isFrameworkAvailable())
fg.sponsorpay.start("example-app", "player-1", "https://postback.example.test/")
fg.sponsorpay.requestMBEOffers(function(...) show("sponsorpay.requestMBEOffers", ...) end)
fg.sponsorpay.startMBEEngagement(function(...) show("sponsorpay.startMBEEngagement", ...) end)

-- Device
show("filepath.isFrameworkAvailable", fg.filepath.isFrameworkAvailable())
show("filepath.getFilePath", fg.filepath.getFilePath("com.qualetra.warcards", "save.dat"))
show("networkconnectivity.isFrameworkAvailable", fg.networkconnectivity.isFrameworkAvailable())
show("networkconnectivity.getNetworkConnectivity", fg.networkconnectivity.getNetworkConnectivity())

show("androidgcm.isFrameworkAvailable", fg.androidgcm.isFrameworkAvailable())
show("androidgcm.getGCMRegister", fg.androidgcm.getGCMRegister("123456789"))

function onDonePressed(value) show("onDonePressed", value) end
function askOnClipboardResult(text) show("askOnClipboardResult", text) end
show("softkeyboard.isFrameworkAvailable", fg.softkeyboard.isFrameworkAvailable())
fg.softkeyboard.setInputFilter({ "a", "b", "c" })
fg.softkeyboard.showEditText(255, 255, 255, 255, false, 40, 300, 100, 10, 16, "player name")
show("softkeyboard.getText", fg.softkeyboard.getText())
fg.softkeyboard.hideEditText()
fg.softkeyboard.pushToClipboard("copied text")
fg.softkeyboard.getFromClipboard()

function onNativeTouchDelegate(event) show("onNativeTouchDelegate", event) end
show("nativetouch.isFrameworkAvailable", fg.nativetouch.isFrameworkAvailable())
fg.nativetouch.startTouchListener()
fg.nativetouch.stopTouchListener()

-- Accounts, cloud save, Facebook and purchases
show("accountmanager.isFrameworkAvailable", fg.accountmanager.isFrameworkAvailable())
fg.accountmanager.getUserToken("player@example.test", function(...) show("accountmanager.getUserToken", ...) end)

function onGoogleCloudSigninCallback(...) show("onGoogleCloudSigninCallback", ...) end
function onGoogleCloudStateDataCallback(...) show("onGoogleCloudStateDataCallback", ...) end
function onGoogleCloudRefusedCallback(...) show("onGoogleCloudRefusedCallback", ...) end
show("gcloudsave.isFrameworkAvailable", fg.gcloudsave.isFrameworkAvailable())
show("gcloudsave.playServicesAvailable", fg.gcloudsave.playServicesAvailable())
fg.gcloudsave.init()
fg.gcloudsave.signIn()

show("facebookmai.isFrameworkAvailable", fg.facebookmai.isFrameworkAvailable())
show("facebookmai.isLoginAvailable", fg.facebookmai.isLoginAvailable())
fg.facebookmai.init("1234567890")
fg.facebookmai.fbtrack("level_complete")
fg.facebookmai.fbtrackpurchase(1.99, "EUR")
fg.facebookmai.sendRequest(function(...) show("facebookmai.sendRequest", ...) end, { message = "Play with me" })

show("googleplaystore.isFrameworkAvailable", fg.googleplaystore.isFrameworkAvailable())
fg.googleplaystore.init("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAexample",
	function(event) show("googleplaystore transaction", event) end,
	function(...)
		show("googleplaystore.init", ...)
		show("googleplaystore.canMakePurchases", fg.googleplaystore.canMakePurchases())
		fg.googleplaystore.loadProducts({ "gold_pack_small", "unknown_sku" }, function(event)
			show("googleplaystore.loadProducts", event)
			fg.googleplaystore.purchase({ "gold_pack_small" })
		end)
	end)

timer_chartboost()
print("[example] main.lua done")
