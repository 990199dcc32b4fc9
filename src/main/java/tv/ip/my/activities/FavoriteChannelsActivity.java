/*
 * Shows the user's favorite channels in a ChannelListFragment and adds a search bar that filters
 * that list. A ViewAnimator switches between the normal header (child 0) and the search bar (child
 * 1); search text reaches the fragment through channelFragment, which the fragment supplies via
 * onChannelFragmentAttach after it attaches. Filtering happens live while typing, again on submit
 * and on clear. App controller events about the favorite list are forwarded to the same fragment.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import tv.ip.my.R;
import tv.ip.my.controller.AppControllerEvents;
import tv.ip.my.fragments.ChannelListFragment;

public class FavoriteChannelsActivity extends MyBaseActivity {


    private ViewAnimator mViewAnimator;
    private EditText mSearchInput;

    private ChannelListFragment channelListFragment;
    /**
     * Set only by onChannelFragmentAttach, so it stays null until the fragment attaches; every use
     * is null-checked for that reason.
     */
    private MyMainActivity.MainFragmentsInterface channelFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_channels);

        mViewAnimator = findViewById(R.id.view_animator);
        ImageButton backBtn = findViewById(R.id.btn_back);
        ImageButton clearSearchBtn = findViewById(R.id.btn_clear_search);
        ImageButton closeSearchBtn = findViewById(R.id.btn_close_search);
        ImageButton btnOpenSearch = findViewById(R.id.btn_open_search);
        ImageButton btnOk = findViewById(R.id.btn_ok);

        // The click listeners read mSearchInput, which is assigned further down; this works
        // because clicks can only arrive after onCreate has finished.
        btnOpenSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewAnimator.setDisplayedChild(1);
                mSearchInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearchInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        closeSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewAnimator.setDisplayedChild(0);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
            }
        });

        // Clear acts in two steps: with text present it empties the field and resets the filter,
        // and on an already empty field it closes the search bar like the close button.
        clearSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSearchInput.getText().length() > 0){
                    // setText("") also fires onTextChanged, which applies an empty filter with
                    // false; the explicit call below repeats it with true.
                    mSearchInput.setText("");
                    if(channelFragment != null){
                        channelFragment.applyFilter("",true);
                    }
                } else {
                    mViewAnimator.setDisplayedChild(0);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSearchInput = findViewById(R.id.search_input);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field is ignored on submit, so the keyboard stays open; returning false
                // lets the editor's default action run too.
                if (mSearchInput.length() > 0) {
                    if (channelFragment != null) {
                        channelFragment.applyFilter(mSearchInput.getText().toString(),true);
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                }
                return false;
            }
        });

        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (channelFragment != null){
                    // Filters on every keystroke with the second argument false, unlike the submit
                    // and clear paths, which pass true.
                    channelFragment.applyFilter(s,false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        channelListFragment = new ChannelListFragment();

        Bundle args = new Bundle();
        // The fragment reads this flag from its arguments to show favorites rather than the full
        // channel list.
        args.putBoolean("IS_FAVORITE", true);
        channelListFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,channelListFragment).commit();

    }


    /**
     * Called from the fragment side to register itself as the target for filters and list-loaded
     * events.
     */
    @Override
    public void onChannelFragmentAttach(MyMainActivity.MainFragmentsInterface fragment) {
        channelFragment = fragment;
    }

    @Override
    protected AppControllerEvents createAppEventsHandler() {
        return new AppControllerEvents(this){

            @Override
            public void onFavoriteChannelList(boolean hasList) {
                if (channelFragment != null) {
                    channelFragment.onChannelListLoaded(hasList);
                }
            }

            @Override
            public void showSponsoredNotification(boolean showNotification, boolean isSponsored, String operator) {
                // The trailing true is the only thing added beyond the event's own arguments.
                showSponsorInfo(showNotification, isSponsored, operator, true);
            }
        };
    }
}
