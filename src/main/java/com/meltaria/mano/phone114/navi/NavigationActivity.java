/*
 * Shows a map screen for one search result. It reads the result and a coordinate from the
 * launching intent, hands them to MyMapController, and enables the transit and direction buttons
 * once the controller reports both locations. The first press of the transit button starts a
 * TrafficDataThread, which calls setTrafficPath back with sorted routes. Later presses cycle
 * through those routes, showing the current one in a single persistent snackbar and passing it to
 * the controller to redraw markers. The browser, call and share buttons act on the same search
 * result, and every handler first hides the controller's bus-arrival view.
 */
package com.meltaria.mano.phone114.navi;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.MapFragment;
import com.google.android.material.snackbar.Snackbar;
import com.meltaria.mano.phone114.C;
import com.meltaria.mano.phone114.R;
import com.meltaria.mano.phone114.data.SearchResultVo;

import java.util.ArrayList;

public class NavigationActivity extends AppCompatActivity {

    /**
     * Both stay null until the controller's location callback fires; TrafficDataThread reads them,
     * which is why the transit button starts disabled.
     */
    private Location myLocation, yourLocation;

    private ImageButton trafficButton = null; // 대중교통 버튼
    private ImageButton navigationButton = null; // 길(가는방향) 안내 버튼
    private ImageButton homepageButton = null; // 홈페이지 버튼
    private ImageButton callButton = null; // 전화걸기 버튼
    private ImageButton shareButton = null; // 공유하기 버튼

    private RelativeLayout mainLayout;

    private MyMapController controller = null;

    /**
     * Null means no route list has arrived yet, and the transit button then fetches instead of
     * cycling.
     */
    private ArrayList<TrafficPath> trafficPaths = null;
    /**
     * Starts at -1 so the first advance in showNextTrafficPath lands on index 0.
     */
    private int currentSelectPathIndex = -1;
    private TrafficPath currentSelectPath = null;
    /**
     * Created on the first shown route and reused through setText afterwards, so only one
     * indefinite snackbar is on screen.
     */
    private Snackbar snackbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        mainLayout = findViewById(R.id.mainLayout);

        Intent i = getIntent();
        final SearchResultVo searchResult = (SearchResultVo) i.getSerializableExtra("extra_search_result");

        // Both coordinates default to 0 when the extras are missing.
        double lat = i.getDoubleExtra("extra_lat", 0);
        double lon = i.getDoubleExtra("extra_lon", 0);

        controller = new MyMapController(this, searchResult, lat, lon);
        MapFragment mapFragment =  (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The callback receives both locations together and is the only place that enables the
        // transit and navigation buttons.
        controller.initMap(mapFragment, new LocationCompletedListener() {
            @Override
            public void onSuccess(Location myLoc, Location yourLoc) {
                myLocation = myLoc;
                yourLocation = yourLoc;

                trafficButton.setEnabled(true);
                navigationButton.setEnabled(true);
            }
        });

        trafficButton = findViewById(R.id.trafficButton);
        // Kept disabled until the location callback sets myLocation and yourLocation, which the
        // transit fetch needs.
        trafficButton.setEnabled(false);
        trafficButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.hideBusArrivalInfoView();
                // The first press fetches routes, and every later press only advances the
                // selection.
                if (trafficPaths == null) {
                    showTrafficAction();
                } else {
                    showNextTrafficPath();
                }

            }
        });

        navigationButton = findViewById(R.id.naviButton);
        navigationButton.setEnabled(false);
        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPathAction();
            }
        });

        homepageButton = findViewById(R.id.homepageButton);
        homepageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.hideBusArrivalInfoView();
                C.showBrowser(NavigationActivity.this, searchResult);
            }
        });

        callButton = findViewById(R.id.callButton);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.hideBusArrivalInfoView();
                C.showCall(NavigationActivity.this, searchResult);
            }
        });
        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.hideBusArrivalInfoView();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text is the search result's toString output.
                sendIntent.putExtra(Intent.EXTRA_TEXT, searchResult.toString());
                startActivity(Intent.createChooser(sendIntent, getText(R.string.phone_share_title)));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The bus-arrival view is hidden whenever the activity pauses, as each button handler also
        // does.
        controller.hideBusArrivalInfoView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.onStop();
    }



    /**
     * Called from TrafficDataThread on the UI thread. Replacing the list keeps
     * currentSelectPathIndex, so the next shown path continues from the old position, wrapped to 0
     * when it reaches or passes the new size.
     */
    public void setTrafficPath(ArrayList<TrafficPath> tp) {
        this.trafficPaths = tp;
        showNextTrafficPath();
    }

    /**
     * Advances the selection with wrap-around. With 3 routes the index goes -1 to 0, then 1, then
     * 2, then back to 0. A null or empty list leaves the selection, the snackbar and the markers
     * unchanged.
     */
    public void showNextTrafficPath() {
        if (trafficPaths != null && trafficPaths.size() > 0) {
            currentSelectPathIndex++;

            // The check uses <= rather than ==, so it also resets the index when a newer list is
            // shorter than the old position.
            if (trafficPaths.size() <= currentSelectPathIndex) {
                currentSelectPathIndex = 0;
            }
            currentSelectPath = trafficPaths.get(currentSelectPathIndex);

            // For the second of three routes, the label is "(2/3) " followed by that route's
            // description.
            String toastMsg = "("+(currentSelectPathIndex+1)+"/"+trafficPaths.size()+") " + currentSelectPath.description;

            if (snackbar == null) {
                snackbar = Snackbar.make(mainLayout,toastMsg, Snackbar.LENGTH_INDEFINITE);
                // 그 snackbar에서 View를 받아옵니다.
                View snackbarView = snackbar.getView();
                // This is an ARGB colour: alpha 0xC0 (about 75% opaque) over dark grey.
                snackbarView.setBackgroundColor(0xC0424242);

               // snackbar.view로 부터 FrameLayout.LayoutParams를 만듭니다.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
               // snackbar에 만든 Params를 적용시켜줍니다.
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.width = getResources().getDimensionPixelSize(R.dimen.snackBarSize);

                snackbarView.setLayoutParams(params);
                snackbar.show();
            } else {
                // Later routes only replace the text of the already visible snackbar.
                snackbar.setText(toastMsg);
            }
            refreshMarkers();
        }
    }

    private void refreshMarkers() {
        // The controller redraws its markers for the selected route.
        controller.setCurrentTrafficPath(currentSelectPath);
    }

    private void showTrafficAction() {
        // Each call starts a new thread with the locations current at that moment.
        new TrafficDataThread(this, myLocation, yourLocation).start();
    }

    private void showNextPathAction() {
        controller.animateToCenter();
    }


}
