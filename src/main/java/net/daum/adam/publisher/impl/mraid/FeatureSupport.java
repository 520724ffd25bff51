/*
 * Answers whether each MRAID feature (sms, tel, calendar, storePicture, inlineVideo) can be used
 * on this device. isSupported hands the feature to a private check. Each check computes its answer
 * once and keeps it in a static Boolean shared by every instance, so the Context of the first call
 * decides all later answers. The sms, tel and calendar checks look at permissions first and fall
 * back to canResolveIntent.
 */
package net.daum.adam.publisher.impl.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * MRAID의 Support Class.
 */
final class FeatureSupport
{
	static final String TAG = "FeatureSupport";

	/**
	 * True when at least one activity matches the intent; flags 0 adds no extra match filtering.
	 */
	public static boolean canResolveIntent(Context context, Intent intent)
	{
		// Intent를 처리할 수 있는 앱이 있는지 체크.
		return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
	}

	/**
	 * Looks up isHardwareAccelerated by reflection at runtime, so any failure (missing method,
	 * invocation error, null view) leaves the result false.
	 */
	public static boolean isHardwareAccelerated(View vw)
	{
		boolean result = false;

		try
		{
			// 리플렉션으로 View.isHardwareAccelerated()를 호출.
			Method isHardwareAcceleratedMethod = vw.getClass().getMethod("isHardwareAccelerated");
			Object obj = isHardwareAcceleratedMethod.invoke(vw);

			if (obj instanceof Boolean)
			{
				result = (Boolean)obj;
			}
		}
		catch (Exception e)
		{
			// 무시
		}

		return result;
	}

	private final Context context;

	public FeatureSupport(Context context)
	{
		this.context = context;
	}

	/**
	 * Any exception thrown by a check, such as a null context or a null feature in the switch, is
	 * reported as false.
	 */
	public boolean isSupported(MraidController.Feature feature)
	{
		try
		{
			switch (feature)
			{
				case sms:
					return canSms();

				case tel:
					return canTel();

				case calendar:
					return canCalendar();

				case storePicture:
					return canStorePicture();

				case inlineVideo:
					return canInlineVideo();

				default:
					return false;
			}
		}
		catch (Exception e)
		{
			// exception없이 false를 리턴.
			return false;
		}
	}

	/**
	 * Static caches: null means not computed yet. They are never reset once set.
	 */
	private static Boolean smsSupported;	// sms
	private static Boolean telSupported;	// tel
	private static Boolean calendarSupported;	// calendar
	private static Boolean storePictureSupported;	// storePicture
	private static Boolean inlineVideoSupported;	// inlineVideo

	private boolean canInlineVideo()
	{
		if (inlineVideoSupported == null)
		{
			// Starts as false so that a non-Activity context, an unaccelerated decor view or a
			// null window all cache false.
			inlineVideoSupported = false;

			if (context instanceof Activity)
			{
				Activity act = (Activity)context;
				View decorView = act.getWindow().getDecorView();

				// Returns true only when both the decor view and the window flags report hardware
				// acceleration.
				if (isHardwareAccelerated(decorView))
				{
					Window window = act.getWindow();

					if (window != null)
					{
						int flag = window.getAttributes().flags;

						// 하드웨어 가속 플래그 체크.
						if ((flag & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0)
						{
							inlineVideoSupported = true;
						}
					}
				}
			}
		}

		return inlineVideoSupported;
	}

	private boolean canStorePicture()
	{
		if (storePictureSupported == null)
		{
			// Always caches true; no device check is made.
			storePictureSupported = true;
		}

		return storePictureSupported;
	}

	private boolean canCalendar()
	{
		if (calendarSupported == null)
		{
			calendarSupported =
				(context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_CALENDAR) ==
					PackageManager.PERMISSION_GRANTED) &&
				(context.checkCallingOrSelfPermission(android.Manifest.permission.READ_CALENDAR) ==
					PackageManager.PERMISSION_GRANTED);

			// Without both calendar permissions, support depends on whether some app handles an
			// event-edit intent.
			if (!calendarSupported)
			{
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setData(Uri.parse("content://com.android.calendar"));
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra(Events.HAS_ALARM, 1);
				calendarSupported = canResolveIntent(context, intent);
			}
		}

		return calendarSupported;
	}

	private boolean canTel()
	{
		if (telSupported == null)
		{
			telSupported = (context.checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE) ==
				PackageManager.PERMISSION_GRANTED);

			// Without CALL_PHONE, an app that handles ACTION_DIAL still counts as support.
			if (!telSupported)
			{
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:01011112222"));
				telSupported = canResolveIntent(context, intent);
			}
		}

		return telSupported;
	}

	private boolean canSms()
	{
		if (smsSupported == null)
		{
			smsSupported = (context.checkCallingOrSelfPermission(android.Manifest.permission.SEND_SMS) ==
				PackageManager.PERMISSION_GRANTED);

			// Without SEND_SMS, support depends on whether some app can view an smsto URI.
			if (!smsSupported)
			{
				Uri uri = Uri.parse("smsto:" + "+82" + "xxxxxxxx");
				Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
				sendIntent.putExtra("sms_body", "HelloWorld");
				smsSupported = canResolveIntent(context, sendIntent);
			}
		}

		return smsSupported;
	}
}
