package net.daum.adam.publisher.impl.mraid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRAID의 controller interface.
 */
public interface MraidController
{
	static final String VERSION = "2.0";	// MRAID의 버전.

	static enum PlacementType
	{
		INLINE, INTERSTITIAL;

		public String toString()
		{
			// Lowercases the constant name, so INLINE becomes "inline" and INTERSTITIAL becomes
			// "interstitial".
			return name().toLowerCase();
		}

		public boolean isInterstitial()
		{
			if (compareTo(INTERSTITIAL) == 0)
			{
				return true;
			}

			return false;
		}
	}

	static enum ViewState
	{
		/**
		 * Declaration order matters only to compareTo; each isX method checks equality with one
		 * constant.
		 */
		LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN;

		public boolean isLoading()
		{
			if (compareTo(LOADING) == 0)
			{
				return true;
			}

			return false;
		}

		public boolean isDefault()
		{
			if (compareTo(DEFAULT) == 0)
			{
				return true;
			}

			return false;
		}

		public boolean isResized()
		{
			if (compareTo(RESIZED) == 0)
			{
				return true;
			}

			return false;
		}

		public boolean isHidden()
		{
			if (compareTo(HIDDEN) == 0)
			{
				return true;
			}

			return false;
		}

		public boolean isExpanded()
		{
			if (compareTo(EXPANDED) == 0)
			{
				return true;
			}

			return false;
		}

		/**
		 * Lowercases the constant name, so EXPANDED becomes "expanded".
		 */
		public String toString()
		{
			return name().toLowerCase();
		}
	}

	static enum Feature
	{
		sms, tel, calendar, storePicture, inlineVideo;

		/**
		 * Matches only the exact constant name, case-sensitively, so "storePicture" matches but
		 * "storepicture" returns null; a null value throws NullPointerException.
		 */
		public static Feature fromString(String value)
		{
			Feature result = null;

			if (value.compareTo(sms.toString()) == 0)
			{
				result = sms;
			}
			else if (value.compareTo(tel.toString()) == 0)
			{
				result = tel;
			}
			else if (value.compareTo(calendar.toString()) == 0)
			{
				result = calendar;
			}
			else if (value.compareTo(storePicture.toString()) == 0)
			{
				result = storePicture;
			}
			else if (value.compareTo(inlineVideo.toString()) == 0)
			{
				result = inlineVideo;
			}

			return result;
		}
	}

	/**
	 * 초기화가 필요한 경우
	 */
	public void initialize() throws JSONException;

	/**
	 * 화면을 보여주는 경우
	 */
	public void show();

	/**
	 * 화면을 숨기는 경우
	 */
	public void hide();

	/**
	 * 닫는 경우
	 */
	public void close();

	/**
	 * 보이는 경우 세팅.
	 * @param v visible
	 */
	public void setVisible(boolean v) throws JSONException;

	/**
	 * viewable 상태를 리턴.
	 * @return viewable
	 */
	public boolean isViewable();

	/**
	 * size를 세팅.
	 * @param w width
	 * @param h height
	 */
	public void setSize(int w, int h);

	public void setScreenSize(JSONObject json);

	public void setMaxSize(JSONObject json);

	public void setExpandProperties(JSONObject json);

	public void setCurrentPosition(JSONObject json);

	public JSONObject getDefaultPosition();

	public JSONObject getCurrentPosition();

	public JSONObject getMaxSize();

	public JSONObject getScreenSize();

	public JSONObject getResizeProperties();

	public JSONObject getOrientationProperties();

	public void setProperty(String type, String value);

	/**
	 * viewState 세팅.
	 * @param state viewState type
	 */
	public void setViewState(ViewState state) throws JSONException;

	/**
	 * viewState 리턴.
	 * @return viewState type
	 */
	public ViewState getViewState();

	/**
	 * placementType 리턴.
	 * @return placementType type
	 */
	public PlacementType getPlacementType();

	/**
	 * mraid의 버전을 리턴.
	 * @return version
	 */
	public String getVersion();

	/**
	 * interstitial(popup)을 오픈
	 * @param url url
	 */
	public void open(String url);

	public void expand(String url);

	public void storePicture(String url);

	/**
	 * mraid 프로토콜에서 지원하는 기능들을 리턴.<br>
	 * 예를 들어 store picture가 지원되는지… 등등
	 * @param feature feature type
	 * @return 지원하는지 여부
	 */
	public boolean supports(String feature);

	/**
	 * mraid container인 WebView가 visible, focusable 등등의 상태를 세팅.
	 * @param interactive 그러한 상태
	 */
	public void setInteractive(boolean interactive);
}
