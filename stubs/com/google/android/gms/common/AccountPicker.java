// Stand-in for Google Play services (outside code, not served): common.AccountPicker, the account
// chooser. Hands on to the platform's account chooser, which answers with the chosen account's
// name in the "authAccount" extra.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public final class AccountPicker {

	private static final String TAG = "GooglePlayServices";

	private AccountPicker() {
	}

	@SuppressWarnings("deprecation")
	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptionsBundle) {
		Log.d(TAG, "account chooser for types " + Arrays.toString(allowableAccountTypes));
		return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
				alwaysPromptForAccount, descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures,
				addAccountOptionsBundle);
	}
}
