// Stand-in for the ad SDK's MraidView, the WebView that holds an MRAID ad. Only what
// OrientationMonitor calls is here: its view controller's state and updateOrientation.
package net.daum.adam.publisher.impl.mraid;

import android.content.Context;
import android.webkit.WebView;

public class MraidView extends WebView {
    private final ViewController viewController = new ViewController();

    public MraidView(Context context) {
        super(context);
    }

    public ViewController getViewController() {
        return viewController;
    }

    public static class ViewController {
        private MraidController.ViewState viewState = MraidController.ViewState.DEFAULT;
        private int orientation = -1;

        public MraidController.ViewState getViewState() {
            return viewState;
        }

        public void setViewState(MraidController.ViewState viewState) {
            this.viewState = viewState;
        }

        public void updateOrientation(int orientation) {
            this.orientation = orientation;
        }

        public int getOrientation() {
            return orientation;
        }
    }
}
