/*
 * Walks the user through a list of suggested matches one card at a time, letting each be accepted
 * or discarded on the server under the session key passed in the launching intent. onCreate reads
 * the user's own coordinates from the stored channel poll, requests the matches and sizes the
 * photo view; the reply fills the match, like and dislike lists, and showMatch then draws the
 * first unanswered card. Discarding moves straight to the next card, while accepting records the
 * nick, fetches the profile name and shows a confirmation dialog whose close button moves on. A
 * reply allowing no matches, or running past the last card, clears the stored channel poll; the
 * first finishes at once, the second shows a closing dialog.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.model.MyUser;
import tv.ip.my.quiz.PollServicesController;
import tv.ip.my.util.Logger;
import tv.ip.my.util.NotificationParams;

public class MatchesActivity extends MyBaseActivity {
    private static String TAG = "POLLLOG";

    private PollServicesController servicesController;
    /**
     * Session key from the EXTRA_SKEY intent extra; it is passed with the getMatches, discardMatch
     * and acceptMatch requests.
     */
    private String skey = "";
    private View loaderView;
    private View matchView;
    private ImageButton btnClose;
    private ImageButton btnCancel;
    private ImageButton btnMatch;
    private ImageButton btnMatchDisabled;
    private SimpleDraweeView imageView;
    private TextView matchInfo;
    private TextView matchNum;
    private TextView matchCount;
    /**
     * Nicks in the order the server listed them; card positions index into this list.
     */
    private List<String> matchList = new ArrayList<String>();
    /**
     * discardedList and acceptedList start from the server's dislikes and likes, and their
     * combined size picks the first card shown. acceptedList also grows on each successful accept
     * and is compared against maxMatches to lock the match button.
     */
    private List<String> discardedList = new ArrayList<String>();
    private List<String> acceptedList = new ArrayList<String>();
    private Location myLocation;
    /**
     * ageMap and locationMap hold entries only for nicks whose JSON carried "age" or "location".
     * showMatch checks containsKey before reading either map.
     */
    private Map<String, Integer> ageMap = new TreeMap<>();
    /**
     * Holds each match's location array as JSON text, e.g. "[10.5,20.25]" with longitude first;
     * showMatch parses it back.
     */
    private Map<String, String> locationMap = new TreeMap<>();
    /**
     * Position in matchList of the card on screen; a discard, or closing the added-match dialog,
     * moves to this plus one.
     */
    private int currentMatchIndex = 0;
    /**
     * totalMatches is matchList's size; maxMatches is the server's matches_max, later capped at
     * totalMatches.
     */
    private int totalMatches = 0;
    private int maxMatches = 0;
    /**
     * Nick, info line and profile name of the card on screen; the posted UI runnables and response
     * callbacks read these fields when they run, not values captured when they were posted.
     */
    private String currentMatchNick;
    private String currentMatchInfo;
    private String currentMatchName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_matches);

        if (getIntent().hasExtra("EXTRA_SKEY")) {
            skey = getIntent().getStringExtra("EXTRA_SKEY");
        } else {
            finish();
        }

        // Every button and the match request depend on this controller, so a failure to obtain it
        // closes the activity before any view is touched.
        try {
            servicesController = mAppController.getPollServicesController();
        } catch (Exception e) {
            Logger.logException(e);
            finish();
            return;
        }

        loaderView = findViewById(R.id.loader_view);
        matchView = findViewById(R.id.match_view);
        imageView = findViewById(R.id.image_view);
        btnClose = findViewById(R.id.btn_close);
        btnCancel = findViewById(R.id.btn_cancel);
        btnMatch = findViewById(R.id.btn_match);
        btnMatchDisabled = findViewById(R.id.btn_match_disabled);
        matchInfo = findViewById(R.id.user_info);
        matchNum = findViewById(R.id.match_num);
        matchCount = findViewById(R.id.match_count);

        // The loader stays up until showMatch's UI runnable swaps it for the card.
        loaderView.setVisibility(View.VISIBLE);
        matchView.setVisibility(View.GONE);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discardMatch();
            }
        });

        btnMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptMatch();
            }
        });

        // The user's own location comes from the poll stored for this channel. Any parse failure
        // leaves myLocation null, and cards then show age only. It is read before the matches are
        // asked for, since their reply computes each card's distance from it on its own thread.
        String pollData = MyDatabaseHelper.getInstance().getChannelPoll(mAppController.getChannel());

        if (pollData != null && !pollData.isEmpty()) {

            try {
                Logger.log(TAG, "DB.getChannelPoll: " + pollData);
            } catch (Exception e) {
            }

            try {
                final JSONObject poll = new JSONObject(pollData);
                JSONObject data = poll.getJSONObject("data");

                try {
                    // Element 0 is read as longitude and element 1 as latitude; an array of any
                    // other length leaves myLocation unset.
                    JSONArray myLocationArray = new JSONArray(data.optString("location", "[]"));

                    if (myLocationArray.length() == 2) {
                        double myLong = myLocationArray.getDouble(0);
                        double myLat = myLocationArray.getDouble(1);

                        myLocation = new Location("my_location");

                        myLocation.setLatitude(myLat);
                        myLocation.setLongitude(myLong);
                    }
                } catch (Exception error) {
                }

            } catch (Exception e) {
            }
        }

        // The reply drives the rest of the flow: it fills the lists and maps, then calls
        // showMatch.
        servicesController.getMatches(skey, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {

                try {
                    Logger.log(TAG, response.toString());
                } catch (Exception e) {
                }

                JSONObject data = ((JSONObject) response).getJSONObject("body").getJSONObject("data");
                JSONArray usersArray = data.optJSONArray("matches");
                JSONArray dislikesArray = data.optJSONArray("dislikes");
                JSONArray likesArray = data.optJSONArray("likes");

                maxMatches = data.optInt("matches_max", 0);

                // A matches_max of zero or less, or none at all (default 0), means nothing can be
                // accepted: the stored channel poll is cleared and the activity closes without
                // showing a card.
                if (maxMatches <= 0) {
                    MyDatabaseHelper.getInstance().setChannelPoll(mAppController.getChannel(), 0, "");
                    finish();
                    return;
                }

                if (usersArray != null) {
                    for (int i = 0; i < usersArray.length(); i++) {
                        JSONObject userObj = usersArray.getJSONObject(i);
                        String userNick = userObj.getString("nick");

                        // AppController.invalidateUserAvatarCache runs for each listed nick before
                        // any card requests its avatar.
                        AppController.invalidateUserAvatarCache(userNick);

                        // A nick listed twice gets two cards, while the maps keep one age and one
                        // location for it.
                        matchList.add(userNick);
                        if (userObj.has("age"))
                            ageMap.put(userNick, userObj.getInt("age"));
                        if (userObj.has("location"))
                            locationMap.put(userNick, userObj.getJSONArray("location").toString());
                    }
                }

                if (dislikesArray != null) {
                    for (int i = 0; i < dislikesArray.length(); i++)
                        discardedList.add(dislikesArray.getString(i));
                }

                if (likesArray != null) {
                    for (int i = 0; i < likesArray.length(); i++)
                        acceptedList.add(likesArray.getString(i));
                }

                totalMatches = matchList.size();
                // With matches_max 5 and only 3 matches the cap becomes 3, so the accepted counter
                // and the lock on the match button can still be reached.
                maxMatches = Math.min(maxMatches, totalMatches);

                // Resumes after answered matches: with 10 matches, 2 dislikes and 1 like it starts
                // at index 3, shown as 4/10; if likes plus dislikes reach 10, showMatch goes
                // straight to showFinish.
                showMatch(discardedList.size() + acceptedList.size());
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object data, NotificationParams.NotificationType notificationType) {
                // A failed request is only logged; the loader stays on screen and no card appears.
                try {
                    Logger.log(TAG, data.toString());
                } catch (Exception e) {
                }
            }
        });

        // The photo is sized in code: margins is twice card_match_margin, and 150 dp is held back
        // for the top bar.
        float margins = this.getResources().getDimension(R.dimen.card_match_margin) * 2;
        final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int imageWidth;
        int imageHeight;
        if (metrics.heightPixels > metrics.widthPixels) {
            int topBarHeight = (int) (150 * this.getResources().getDisplayMetrics().density);
            // In portrait the height-to-width ratio left after the top bar is divided by 1.2277
            // and capped at 1, so the photo is at most square. On a 1080x1600 screen at density 3
            // the bar is 450 px and (1600-450)/1080/1.2277 is about 0.867; with 96 px of margins
            // the photo is 984 px wide and about 853 px tall, while on 1080x1920 the ratio exceeds
            // 1 and it becomes 984x984.
            float multiplier = (float) (metrics.heightPixels - topBarHeight) / metrics.widthPixels / 1.2277F;
            Logger.log(TAG, "multiplier: " + multiplier);
            if (multiplier > 1.0f)
                multiplier = 1;
            float availableWidth = metrics.widthPixels - margins;
            imageWidth = Math.round(availableWidth);
            imageHeight = Math.round(multiplier * availableWidth);
        } else {
            // In landscape the photo is a square whose side is the screen height minus the margins
            // and the top bar.
            int topBarHeight = (int) (150 * this.getResources().getDisplayMetrics().density);
            float availableHeight = metrics.heightPixels - margins - topBarHeight;
            imageHeight = Math.round(availableHeight);
            imageWidth = Math.round(availableHeight);
        }

        Logger.log(TAG, "imageWidth: " + imageWidth + " - imageHeight: " + imageHeight);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();

        params.height = imageHeight;
        params.width = imageWidth;

        imageView.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the card's text on the calling thread, then posts all view changes to the UI thread;
     * it is called from response callbacks and from the added-match dialog.
     */
    private void showMatch(int matchIndex) {

        // An index at or past the end, including any index on an empty matchList, ends the flow
        // through showFinish.
        if (matchList.size() <= matchIndex) {
            showFinish();
            return;
        }

        currentMatchIndex = matchIndex;

        currentMatchNick = matchList.get(currentMatchIndex);

        String matchInfo = "";

        // The info starts as, e.g., "27 years" (using the years string resource) when an age is
        // known, and stays empty otherwise.
        if (ageMap.containsKey(currentMatchNick))
            matchInfo = String.format(Locale.ENGLISH, "%d %s", ageMap.get(currentMatchNick), getString(R.string.years));

        // Distance is added only when both the user's and the match's coordinates are known; a
        // malformed array is swallowed by the catch below, leaving just the age.
        if (myLocation != null && locationMap.containsKey(currentMatchNick)) {
            try {
                JSONArray locationArray = new JSONArray(locationMap.get(currentMatchNick));

                if (locationArray.length() == 2) {
                    double matchLong = locationArray.getDouble(0);
                    double matchLat = locationArray.getDouble(1);
                    Location matchLocation = new Location("match_location");
                    matchLocation.setLatitude(matchLat);
                    matchLocation.setLongitude(matchLong);

                    // distanceTo gives meters, and the value is rounded up to whole kilometers:
                    // 12,345 m shows as 13 km and 200 m as 1 km, while identical points give 0.
                    int dist = (int) Math.ceil(myLocation.distanceTo(matchLocation) / 1000);

                    // The comma and space are added only when an age was written first.
                    if (!matchInfo.isEmpty())
                        matchInfo = matchInfo.concat(", ");

                    // DecimalFormat groups thousands using the default locale's symbols, e.g. 1234
                    // becomes "1,234" in an English locale; a whole number gets no decimal part.
                    String formatted = new DecimalFormat("#,###,###.#").format(dist);
                    if (formatted == null)
                        formatted = String.valueOf(dist);

                    // The final text reads like "27 years, 13 km", or just "13 km" without an age.
                    matchInfo = String.format(Locale.ENGLISH, "%s%s %s", matchInfo, formatted, "km");
                }
            } catch (Exception error) {
            }
        }

        currentMatchInfo = matchInfo;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loaderView.setVisibility(View.GONE);
                matchView.setVisibility(View.VISIBLE);

                // The qualified name selects the TextView field, which the local String matchInfo
                // of the enclosing method shadows.
                MatchesActivity.this.matchInfo.setText(currentMatchInfo);

                // Position among all matches, e.g. 4/10.
                matchCount.setText(String.format(Locale.ENGLISH, "%d/%d", currentMatchIndex + 1, totalMatches));

                // Accepted count against the cap, e.g. 2/3.
                matchNum.setText(String.format(Locale.ENGLISH, "%d/%d", acceptedList.size(), maxMatches));

                // Once the cap is reached the active match button is replaced by the disabled one;
                // nothing in this class shows it again, so it stays hidden for the remaining
                // cards.
                if (acceptedList.size() >= maxMatches) {
                    btnMatch.setEnabled(false);
                    btnMatch.setVisibility(View.GONE);
                    btnMatchDisabled.setEnabled(false);
                    btnMatchDisabled.setVisibility(View.VISIBLE);
                }

                imageView.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarFullUri(currentMatchNick)));
            }
        });
    }

    private void discardMatch() {
        // Clicks before the first card is shown, while currentMatchNick is still null, do nothing.
        if (currentMatchNick == null || currentMatchNick.isEmpty())
            return;

        // The card is hidden while the request runs; a failure is only logged and the loader
        // remains.
        loaderView.setVisibility(View.VISIBLE);
        matchView.setVisibility(View.GONE);

        servicesController.discardMatch(currentMatchNick, skey, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                try {
                    Logger.log(TAG, response.toString());
                } catch (Exception e) {
                }

                // Moves straight to the next card; the nick is not added to discardedList here.
                showMatch(currentMatchIndex + 1);
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object data, NotificationParams.NotificationType notificationType) {
                Logger.log(TAG, String.valueOf(data));
            }
        });
    }

    private void acceptMatch() {
        if (currentMatchNick == null || currentMatchNick.isEmpty())
            return;

        // Unlike a discard, the card stays visible under the loader until the added-match dialog
        // appears.
        loaderView.setVisibility(View.VISIBLE);

        servicesController.acceptMatch(currentMatchNick, skey, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
                try {
                    Logger.log(TAG, response.toString());
                } catch (Exception e) {
                }

                // Counted before the profile fetch, so the next showMatch compares the new total
                // against maxMatches.
                acceptedList.add(currentMatchNick);

                // Moving to the next card waits until the dialog opened after loadUserInfo is
                // closed.
                loadUserInfo();
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object data, NotificationParams.NotificationType notificationType) {
                Logger.log(TAG, String.valueOf(data));
            }
        });
    }

    private void showFinish() {
        // The same reset of the stored channel poll as the case where matches_max allows nothing.
        MyDatabaseHelper.getInstance().setChannelPoll(mAppController.getChannel(), 0, "");
        showEmptyMatchesDialog();
    }

    private void showEmptyMatchesDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped if the activity is already closing.
                if (isFinishing())
                    return;

                loaderView.setVisibility(View.GONE);

                final AlertDialog.Builder builder = new AlertDialog.Builder(MatchesActivity.this, R.style.DialogTransparent);

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.fragment_poll_empty_matches, null);
                Button btnClose = dialogView.findViewById(R.id.btn_close);

                builder.setView(dialogView);
                // Back presses and outside touches don't dismiss it, so its close button, which
                // finishes the activity, is the way out.
                builder.setCancelable(false);

                // Failures from show are swallowed; the listener is attached to the already
                // inflated button after the dialog appears.
                try {
                    builder.show();

                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } catch (Exception err) {
                }
            }
        });
    }

    private void showAddedMatchDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;

                loaderView.setVisibility(View.GONE);

                final AlertDialog.Builder builder = new AlertDialog.Builder(MatchesActivity.this, R.style.DialogTransparent);

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.fragment_poll_added_matches, null);
                Button btnClose = dialogView.findViewById(R.id.btn_close);
                SimpleDraweeView avatarV = dialogView.findViewById(R.id.avatar);
                TextView nameV = dialogView.findViewById(R.id.name);
                TextView nickV = dialogView.findViewById(R.id.nick);

                // Shows the thumbnail avatar, the nick and the name that loadUserInfo fetched.
                avatarV.setImageURI(Uri.parse(mAppController.getAppSettings().getUserAvatarThumbUri(currentMatchNick)));
                nickV.setText(currentMatchNick);
                nameV.setText(currentMatchName);

                builder.setView(dialogView);
                builder.setCancelable(false);

                try {
                    final AlertDialog dialog = builder.show();

                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing dismisses the dialog, restores the loader and moves to the
                            // next card, which may end in showFinish.
                            dialog.dismiss();

                            loaderView.setVisibility(View.VISIBLE);
                            matchView.setVisibility(View.GONE);
                            showMatch(currentMatchIndex + 1);
                        }
                    });
                } catch (Exception err) {
                }
            }
        });
    }

    private void loadUserInfo() {
        // acceptMatch has already rejected null and empty nicks; this guard returns before any
        // request is made.
        if (currentMatchNick.isEmpty())
            return;

        Log.d(TAG, "loadUserAvatar: " + currentMatchNick);

        mAppController.getMyServicesController().getUserBasicProfile(currentMatchNick, new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {

                Log.d(TAG, "loadUserInfo: onSuccess" + currentMatchNick);

                JSONObject resultData = (JSONObject) response;

                // Continues only when body is exactly a JSONObject; any other shape ends silently,
                // leaving the loader up and the next card unshown.
                if (resultData.get("body").getClass() == JSONObject.class) {
                    MyUser user = MyUser.saveBasicProfile(resultData.getJSONObject("body"));

                    // Kept in a field so showAddedMatchDialog's runnable can read it.
                    currentMatchName = user.getName();

                    Log.d(TAG, "loadUserInfo: Name from Services: " + currentMatchName);

                    showAddedMatchDialog();
                }
            }
        });
    }
}
