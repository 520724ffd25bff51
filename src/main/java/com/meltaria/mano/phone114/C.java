/*
 * Static helpers shared by the app's activities: constants for request codes, preference keys,
 * menu ids and quick-search modes, plus dialog builders, intent launchers and small XML/JSON
 * readers. The dialog methods show nothing once the activity is finishing. getSearchCriteria reads
 * the stored si/gu/dong keys from PrefManager and looks up their names through LocationDao to
 * build one search string. showCall falls back to showBrowser, which in turn falls back to
 * showErrorDialog. No state is held beyond the constants.
 */
package com.meltaria.mano.phone114;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.meltaria.mano.phone114.data.LocationVo;
import com.meltaria.mano.phone114.data.SearchResultVo;
import com.meltaria.mano.phone114.db.LocationDao;
import com.meltaria.mano.phone114.pref.PrefManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class C
{
	public static final int REQUEST_CODE_DETAIL_ACTIVITY = 0;
	public static final int REQUEST_CODE_VOICE_RECOGNITION = 1;

	public static final String PREF_FILE_NAME = "phone114.pref";
	public static final String PREF_SI_KEY = "PREF_SI_KEY";
	public static final String PREF_GU_KEY = "PREF_GU_KEY";
	public static final String PREF_DONG_KEY = "PREF_DONG_KEY";

	public static final String LOCATION_DB_NAME = "location.db";
	public static final String PARAM_SEARCH_CRITERIA = "PARAM_SEARCH_CRITERIA";
	public static final String WHERE_PKG_NAME = "com.meltaria.mano.where";

	/**
	 * Marks an unselected gu or dong key; getSearchCriteria skips that level when the stored key
	 * equals this value.
	 */
	public static final int DUMMY_KEY = -99999;
	public static final int SERVER_PAGE_DATA_COUNT = 10;
	public static final int INIT_PAGE_INDEX = 1;

	public static final SearchResultVo DUMMY_RESULT = new SearchResultVo();

	public static final int CONTEXT_MENU_DELETE = 0;
	public static final int CONTEXT_MENU_SHARE = 1;
	public static final int CONTEXT_MENU_SHOW_TRAFFIC = 2;
	public static final int CONTEXT_MENU_SHOW_LOCATION = 3;
	public static final int CONTEXT_MENU_SHOW_HOMEPAGE = 4;
	public static final int CONTEXT_MENU_SAVE_CONTACT = 5;
	public static final int CONTEXT_MENU_SHARE_KAKAO = 6;
	public static final int CONTEXT_MENU_SHARE_WHERE = 7;

	public static final int MENU_OPTION = 0;
	public static final int MENU_CLEAR_RECENT_DATA = 1;
	public static final int MENU_EVALUATE = 2;
	public static final int MENU_HELP = 3;

	/**
	 * These are the string values of the "quick_search_method" preference; getSearchMethod returns
	 * QUICK_SEARCH_DIRECT when the preference is unset.
	 */
	public static final String QUICK_SEARCH_MY = "0";
	public static final String QUICK_SEARCH_FAV = "1";
	public static final String QUICK_SEARCH_DIRECT = "2";


	public static void disableUseGPS(Context context)
	{
		// commit writes synchronously, so the flag already reads false when this method returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("search_current_location", false).commit();
	}

	public static boolean isEmpty(String str)
	{
		// The literal text "null" also counts as empty: " " and "null" both return true, while "0"
		// returns false.
		return null == str || str.equals("null") || str.trim().length() == 0;
	}

	public static void showErrorDialog(Activity activity, String msg) {
		// A dialog can't be attached to the window of an activity that is finishing, so nothing is
		// shown in that case.
		if (!activity.isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			builder.setTitle(R.string.alert_dialog_title);
			builder.setMessage(msg);
			builder.show();
		}
	}
	
	public static void showErrorDialog(Activity activity, int msgResid) {
		// Resolves the resource id to text and reuses the String overload.
		showErrorDialog(activity, activity.getText(msgResid).toString());
	}
	
	public static void showWhereInstallDialog(final Activity context) {
		if (!context.isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Throwable is caught so that a device with no store app to handle the market
					// URI keeps running, and the dialog is still dismissed afterwards.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WHERE_PKG_NAME));
						context.startActivity(intent);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			builder.setTitle(R.string.whereInstallTitle);
			builder.setMessage(R.string.whereInstallMsg);
			builder.show();
		}
	}

	public static Dialog showProgressDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		// Back can't cancel it, so the caller must keep the returned Dialog and pass it to
		// hideProgressDialog.
		dialog.setCancelable(false);
		dialog.show();
		
		return dialog;
	}
	
	public static void hideProgressDialog(Dialog dialog) {
		// Null and already-hidden dialogs are ignored and any error from dismiss is swallowed, so
		// callers may invoke this more than once.
		if (null != dialog) {
			if (dialog.isShowing())
			{
				try {
					dialog.dismiss();
				} catch (Throwable e) {}
			}
		}
	}
	
	public static void showErrorAndButtonDialog(final MainActivity activity, String msg)
	{
		if (!activity.isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			// The neutral button opens this app's details screen in system settings, where
			// location permission can be granted.
			builder.setNeutralButton(R.string.show_setting_btn_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showApplicationSettingIntent(activity);
					dialog.dismiss();
				}
			});

			builder.setTitle(R.string.alert_dialog_title);
			builder.setMessage(msg);
			builder.show();
		}
	}

	private static void showApplicationSettingIntent(MainActivity activity) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package" scheme with this app's own package name selects its details page rather
		// than another app's.
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}

	/**
	 * Each level whose key is found appends that location's string form followed by a space. For
	 * example, si "A" and gu "B" with dong equal to DUMMY_KEY gives "A B ", trailing space
	 * included. A key with no match adds nothing.
	 */
	public static String getSearchCriteria(Activity activity)
	{
		StringBuffer buff = new StringBuffer();

		final int SI_KEY = PrefManager.getSiKey(activity);
		final int GU_KEY = PrefManager.getGuKey(activity);
		final int DONG_KEY = PrefManager.getDongKey(activity);

		// The si level is always searched; only the first matching entry is used.
		for (LocationVo location : LocationDao.getInstance(activity).getSI())
		{
			if (location.getKey() == SI_KEY)
			{
				buff.append(location).append(" ");
				break;
			}
		}

		if (C.DUMMY_KEY != GU_KEY)
		{
			for (LocationVo location : LocationDao.getInstance(activity).getGU(activity, SI_KEY))
			{
				if (location.getKey() == GU_KEY)
				{
					buff.append(location).append(" ");
					break;
				}
			}
		}

		if (C.DUMMY_KEY != DONG_KEY)
		{
			// The dong list is fetched for both the si and gu keys, so the dong key is looked up
			// only among that pair's children.
			for (LocationVo location : LocationDao.getInstance(activity).getDONG(activity, SI_KEY, GU_KEY))
			{
				if (location.getKey() == DONG_KEY)
				{
					buff.append(location).append(" ");
					break;
				}
			}
		}

		return buff.toString();
	}
	
	public static String getSearchMethod(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("quick_search_method", QUICK_SEARCH_DIRECT);
	}

	public static void showLocationPermissionAlert(MainActivity activity) {
		showErrorAndButtonDialog(activity,
				"위치정보를 사용할 수 없습니다.\n\n위치서비스를 이용하기 위해서 설정에서 위치 권한을 부여 하여야 합니다.");
	}

	public static void showLocationUsageAlert(MainActivity activity) {
		showErrorDialog(activity, "위치를 입력하여 상호를 검색할수 있습니다.\n\n설정에서 위치를 선택하거나 검색창에 직접 입력해주세요.");
	}

	public static void showBrowser(Activity activity, SearchResultVo dataVo)
	{
		Uri uri = Uri.parse(dataVo.getFixedHomepage());
		Intent it = new Intent(Intent.ACTION_VIEW, uri);

		// Checking for a handling activity first shows an error dialog instead of letting
		// startActivity fail when no app can open the homepage URI.
		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(it, 0);
		if (list.size() > 0) {
			activity.startActivity(it);
		} else {
			C.showErrorDialog(activity, R.string.error_not_homepage);
		}
	}

	public static void showCall(Activity activity, SearchResultVo dataVo)
	{
		// With no phone number the homepage is opened instead; a null or empty homepage then goes
		// through showBrowser's own check.
		if (dataVo.getPhone() != null && dataVo.getPhone().length() > 0)
		{
			// ACTION_DIAL opens the dialer with the number filled in but doesn't place the call.
			activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", dataVo.getPhone(), null)));
		}
		else
		{
			showBrowser(activity, dataVo);
		}
	}

	/**
	 * Returns the value of the first child node of the first matching descendant, or "" when the
	 * tag is absent or has no children. For example, <name>Cafe</name> gives "Cafe" and <name/>
	 * gives "".
	 */
	public static String getXMLData(Element elem, String tagName) {
		NodeList list = elem.getElementsByTagName(tagName);

		String strVal = "";

		if (null != list && list.getLength() > 0)
		{
			Node firstChild = list.item(0).getFirstChild();

			if (null != firstChild) {
				strVal = firstChild.getNodeValue();
			}
		}

		return strVal;
	}

	public static String getJSONData(JSONObject json, String key)
	{
		try
		{
			// A missing key raises JSONException, which is swallowed; both that case and an empty
			// value fall through to return "".
			String strVal = json.getString(key);

			if (null != strVal && strVal.length() > 0)
			{
				return strVal;
			}
		}
		catch (JSONException e)
		{

		}

		return "";
	}
}
