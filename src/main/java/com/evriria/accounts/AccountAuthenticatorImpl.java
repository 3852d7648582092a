package com.evriria.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.evriria.R;

/**
 * The authenticator of the app's single account. The account needs no password or auth token:
 * IEApplication adds it itself, so this only adds it when none of its type exists.
 */
public class AccountAuthenticatorImpl extends AbstractAccountAuthenticator
{
	private Context mContext;
	
	public AccountAuthenticatorImpl(Context context)
	{
		super(context);
		mContext = context;
	}
	
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
	{
		AccountManager accountManager = AccountManager.get(mContext);
		Bundle result = new Bundle();
		
		if (accountManager.getAccountsByType(accountType).length > 0)
		{
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "Only one account is supported");
			return result;
		}
		
		Account account = new Account(mContext.getString(R.string.account_name), accountType);
		accountManager.addAccountExplicitly(account, null, null);
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		return result;
	}
	
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
	{
		return null;
	}
	
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		return null;
	}
	
	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		return null;
	}
	
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
	{
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
	
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		return null;
	}
}
