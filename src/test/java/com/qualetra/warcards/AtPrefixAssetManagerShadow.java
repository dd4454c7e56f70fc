package com.qualetra.warcards;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix: devices skip a leading '@' in getIdentifier("@drawable/x", null, pkg), as
 * GCMIntentService passes it, but Robolectric's binary resources return 0 for it.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class AtPrefixAssetManagerShadow extends ShadowArscAssetManager14 {
	@Implementation
	protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
		if (name != null && name.startsWith("@")) {
			name = name.substring(1);
		}
		return ShadowArscAssetManager14.nativeGetResourceIdentifier(ptr, name, defType, defPackage);
	}
}
