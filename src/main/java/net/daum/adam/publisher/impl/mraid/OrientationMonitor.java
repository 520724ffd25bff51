package net.daum.adam.publisher.impl.mraid;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 화면 방향을 체크해서 orientation이 바뀌면 등록된 View들을 다시 그려준다.
 */
final class OrientationMonitor extends OrientationEventListener
{
	static final String TAG = "OrientationMonitor";

	/**
	 * Created on the first getInstance call and kept afterwards, so later contexts passed to
	 * getInstance are ignored.
	 */
	private static OrientationMonitor instance;	// singleton
	// 화면 방향을 얻기위해.
	private final Display display;
	// 방향 변경 시 다시 그려줄 View 목록.
	private final List<View> views;
	// 현재 orientation.
	private int lastOrientation = -1;

	private OrientationMonitor(Context context)
	{
		// SENSOR_DELAY_UI 60ms.
		super(context, SensorManager.SENSOR_DELAY_UI);
		// 화면 방향을 얻기 위해.
		display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// 전체 view 리스트.
		this.views = new ArrayList<View>();
	}

	// 오직 한개의 인스턴스만 생성한다.
	public static OrientationMonitor getInstance(Context context)
	{
		// Not synchronized, so only calls from one thread are guaranteed to share a single
		// instance.
		if (instance == null)
		{
			instance = new OrientationMonitor(context);
		}

		return instance;
	}

	// 전달받은 View들만 OrientationChange 이벤트 발생.
	public synchronized void addView(View vw)
	{
		// Sensing is turned on when the first view is added and off in removeView when the list
		// becomes empty.
		if (views.isEmpty())
		{
			// 방향 감지 시작.
			super.enable();
		}

		if (!views.contains(vw))
		{
			views.add(vw);
		}
	}

	public synchronized void removeView(View vw)
	{
		views.remove(vw);

		if (views.isEmpty())
		{
			// 방향 감지 중지.
			super.disable();
		}
	}

	public void releaseViews()
	{
		// Iterates over a copy because removeView changes the list; the last removal calls disable
		// again.
		super.disable();

		if (!views.isEmpty())
		{
			// 순회 중 리스트가 변경되므로 복사본으로 순회.
			for (View vw : new ArrayList<View>(views))
			{
				removeView(vw);
			}
		}
	}

	@Override
	public void onOrientationChanged(int orientation)
	{
		if (views == null)
		{
			releaseViews();
			return;
		}

		synchronized (this)
		{
			// The sensor angle is replaced by the display rotation, so only real screen rotation
			// changes are acted upon; ROTATION_270 maps to -90.
			int rotation = display.getOrientation();

			switch (rotation)
			{
				case Surface.ROTATION_90:		// landscape
					orientation = 90;
					break;

				case Surface.ROTATION_180:	// upside down
					orientation = 180;
					break;

				case Surface.ROTATION_270:	// landscape
					orientation = -90;
					break;

				case Surface.ROTATION_0:		// portrait
					orientation = 0;
					break;

				default:
					orientation = rotation;
					break;
			}

			// rotation이 변경 되었으면.
			if (orientation != lastOrientation)
			{
				lastOrientation = orientation;
				for (final View vw : views)
				{
					if (vw == null)
					{
						continue;
					}

					vw.requestLayout();
					vw.postInvalidate();
					// Runs 300 ms later and reads lastOrientation at that time; only MraidViews in
					// the default state get updateOrientation, and any exception is ignored.
					vw.postDelayed(new Runnable()
					{
						public void run()
						{
							try
							{
								// mraid의 resize에 의해서 optional하게 변경되는 View의 layout 보정.
								if ((vw instanceof MraidView) &&
									((MraidView)vw).getViewController().getViewState().isDefault())
								{
									((MraidView)vw).getViewController().updateOrientation(lastOrientation);
								}
							}
							catch (Exception e)
							{
								// 무시
							}
						}
					}, 300);
				}
			}
		}
	}
}
