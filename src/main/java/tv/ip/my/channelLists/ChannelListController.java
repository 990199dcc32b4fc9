/*
 * Loads the categories and the channel pages from MyServicesController, parses each reply on the
 * reply's thread, and applies the result on the main thread through mHandler. The categories go
 * into mCategories, and each page goes into the ChannelListModel. The delegate hears when a load
 * starts and when a page lands. Pages are numbered from 0: loadChannelList resets to page 0 for a
 * category and filter, and loadNextPage advances one page. Each load takes a new mRequest number,
 * so only the reply to the latest load is applied.
 */
package tv.ip.my.channelLists;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import tv.ip.my.controller.MyServicesController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.model.ChannelDescription;
import tv.ip.my.model.chatAttachments.ChannelCategory;
import tv.ip.my.util.NotificationParams.NotificationType;

/**
 * Loads the channel categories and the channel list of a category, page by page, from the API
 * server into the ChannelListModel, and tells its delegate on the main thread.
 */
public class ChannelListController {

    public interface ChannelListEvents {
        /** A first page (clear true) or a next page started loading. */
        void onChannelListLoad(boolean clear);

        /** A page arrived in the model; full for a first page. */
        void onChannelListLoaded(boolean full);

        void onChannelCategoriesLoaded();
    }

    private final MyServicesController mServices;
    private final ChannelListEvents mDelegate;
    /**
     * Handed out by getChannelListModel; this class writes to it only through setChannels, from
     * done and clearChannelList.
     */
    private final ChannelListModel mModel = new ChannelListModel();
    private final List<ChannelCategory> mCategories = new ArrayList<>();
    /**
     * Replies are applied and the delegate is told on the main thread through this handler,
     * whatever thread the listener ran on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mCategoryId;
    private String mFilter;
    /**
     * Zero-based page number sent with getChannelList; 0 is the first page.
     */
    private int mPage;
    /**
     * The last applied reply's "more" flag; false after an error or clearChannelList, which makes
     * loadNextPage refuse.
     */
    private boolean mHasMore;
    /** The load whose reply is awaited; replies of an earlier one are dropped. */
    private int mRequest;
    /**
     * Set by load and cleared only by the done of the current request, so a dropped reply leaves
     * it set until the latest reply arrives.
     */
    private boolean mLoading;

    public ChannelListController(MyServicesController services, ChannelListEvents delegate) {
        mServices = services;
        mDelegate = delegate;
    }

    public ChannelListModel getChannelListModel() {
        return mModel;
    }

    public synchronized List<ChannelCategory> getChannelCategories() {
        // Returns a copy taken under the lock, so callers can iterate it while a reply replaces
        // the list.
        return new ArrayList<>(mCategories);
    }

    public void loadChannelCategories() {
        mServices.getChannelCategories(new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationType type) throws JSONException {
                JSONArray array = ((JSONObject) response).getJSONObject("body").getJSONArray("categories");
                final List<ChannelCategory> categories = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    ChannelCategory category = new ChannelCategory(c.getString("id"), c.getString("name"), c.optInt("position"),
                            c.optBoolean("featured"), c.optBoolean("activity"));
                    // "names" is optional; without it the loop runs over an empty iterator and
                    // names.getString is never reached.
                    JSONObject names = c.optJSONObject("names");
                    for (Iterator<String> it = names != null ? names.keys() : Collections.<String>emptyIterator(); it.hasNext(); ) {
                        String language = it.next();
                        category.setLocalizedName(language, names.getString(language));
                    }
                    categories.add(category);
                }
                // Sorted with ChannelCategory's own ordering before it is handed over, so readers
                // never see an unsorted list.
                Collections.sort(categories);
                // The swap runs on the main thread before the delegate is told, so
                // onChannelCategoriesLoaded already reads the new list.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (ChannelListController.this) {
                            mCategories.clear();
                            mCategories.addAll(categories);
                        }
                        mDelegate.onChannelCategoriesLoaded();
                    }
                });
            }
        });
    }

    /**
     * Loads the first page of a category's channels whose name or topic holds the filter. False
     * when that very list is loading already.
     */
    public boolean loadChannelList(String categoryId, String filter) {
        // Only a repeat of the first-page load in flight is refused. For example, while "music"
        // with an empty filter is loading page 0, a second identical call returns false. A call
        // for "news" goes ahead: mRequest moves from 1 to 2, and the reply to request 1 is dropped
        // in done.
        if (mLoading && mPage == 0 && categoryId.equals(mCategoryId) && filter.equals(mFilter))
            return false;
        mCategoryId = categoryId;
        mFilter = filter;
        mPage = 0;
        load(false);
        return true;
    }

    /** Loads the next page of the list; false when it has no more or a page is loading. */
    public boolean loadNextPage(String filter) {
        // A next page needs a list already chosen, no load in flight, the server's "more", and the
        // same filter. After the filter changes, loadChannelList must start over first.
        if (mLoading || !mHasMore || mCategoryId == null || !filter.equals(mFilter))
            return false;
        // The page is advanced before its reply. A failed page is applied with more set to false,
        // so no further page is asked for.
        mPage++;
        load(true);
        return true;
    }

    /** Empties the list when it is that category's, so the next load starts over. */
    public void clearChannelList(String categoryId) {
        if (categoryId != null && categoryId.equals(mCategoryId)) {
            // Passing false to setChannels also resets the model's saved scroll position to 0. A
            // load already in flight is not cancelled, and its reply still fills the model.
            mModel.setChannels(Collections.<ChannelDescription>emptyList(), false);
            mHasMore = false;
        }
    }

    private void load(final boolean append) {
        // The number is captured by the listener and compared in done against the latest one.
        final int request = ++mRequest;
        mLoading = true;
        // !append is true for a first page, which the delegate treats as a list that will be
        // replaced.
        mDelegate.onChannelListLoad(!append);
        mServices.getChannelList(mCategoryId, mFilter, mPage, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response, NotificationType type) throws JSONException {
                JSONObject body = ((JSONObject) response).getJSONObject("body");
                JSONArray array = body.getJSONArray("channels");
                final List<ChannelDescription> channels = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    ChannelDescription channel = new ChannelDescription(c.getString("name"));
                    channel.setTopic(c.optString("topic"));
                    channel.setUser(c.optString("owner"));
                    // A missing category stays null rather than "", and a missing section defaults
                    // to 1.
                    channel.setCategory(c.optString("category", null));
                    channel.setTotalUsers(c.optInt("users"));
                    channel.setFollowers(c.optInt("followers"));
                    channel.setSection(c.optInt("section", 1));
                    channels.add(channel);
                }
                // A missing "more" reads as false, which ends paging.
                done(request, channels, body.optBoolean("more"), append);
            }

            @Override
            public void onError(ResponseError error, Object response, NotificationType type) {
                // An error is applied as an empty page with no more. It ends the loading state,
                // and for a first page it also empties the list.
                done(request, Collections.<ChannelDescription>emptyList(), false, append);
            }
        });
    }

    private void done(final int request, final List<ChannelDescription> channels, final boolean more, final boolean append) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops replies to any load that a later load has replaced.
                if (request != mRequest)
                    return;
                mLoading = false;
                mHasMore = more;
                // A first page replaces the list and resets its scroll position, while a next page
                // is appended.
                mModel.setChannels(channels, append);
                mDelegate.onChannelListLoaded(!append);
            }
        });
    }
}
