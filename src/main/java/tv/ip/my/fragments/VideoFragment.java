/*
 * Shows the channel's live video as a grid of tiles, one MyTextureView and nick label per media
 * id, covering remote cameras, remote screen shares and the local camera preview, with a channel
 * avatar when no video plays. onMediaStateChange tears down and rebuilds the tiles from each new
 * user list. Each tile then registers through setDelegate, which starts the local camera when
 * needed and reruns the layout. onVideoData and onCameraData route frames to those delegates by
 * media id, and onCalculateView places tiles by count and orientation. Camera fragment
 * transactions requested while the fragment is not resumed wait for onResume through two flags.
 */
package tv.ip.my.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import tv.ip.my.R;
import tv.ip.my.activities.MyBaseActivity;
import tv.ip.my.activities.MyVideoActivity;
import tv.ip.my.activities.VideoActivityInterface;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.model.ChannelDescription;
import tv.ip.my.model.ChannelUser;
import tv.ip.my.myheart.MyTextureView;
import tv.ip.myheart.MyHeartTransmissor;
import tv.ip.myheart.VideoBucket;

/**
 * Serves as the channel activity's media listener, as the camera fragment's preview host and as a
 * click listener that toggles the activity overlay.
 */
public class VideoFragment extends Fragment
                           implements
                           MyVideoActivity.ChannelActivityInterface,
                           CameraFragment.CameraViewInterface,
                           View.OnClickListener {

    /**
     * Local preview tile, created once in onCreate with cameraMediaId and reused across rebuilds
     * instead of being recreated like remote tiles.
     */
    private MyTextureView cameraTextureView = null;
    // media id reserved for the local camera preview
    private Long cameraMediaId = -1L;

    //variavel para gerenciar a camera
    private CameraFragment camera = null;
    private MyTextureView mCameraPreview;
    private boolean cameraPip = true;

    /**
     * Frame receivers keyed by media id, filled by setDelegate and emptied on each rebuild;
     * onVideoData and onCameraData look up their target here.
     */
    private Map<Long, MediaViewInterface> mDelegates;
    /**
     * One tile per media id; its size picks the layout. mTextViews holds the matching label under
     * the same key, and the layout methods read both maps with the same id.
     */
    private Map<Long, MyTextureView> mTextureViews;
    private Map<Long, TextView> mTextViews;
    private FrameLayout rootView;
    /**
     * Set by onCalculateView only when exactly two tiles exist in a call; it then shows the
     * unselected tile as a small overlay.
     */
    private boolean displayPip = false;
    /**
     * When true, only the tile under displaySingleId is laid out full size; selectMedia and
     * onTextureViewTouch change these two fields.
     */
    private boolean displaySingle = false;
    private Long displaySingleId = null;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Last measured size of rootView; both start at 0, so the first real layout pass triggers
     * onCalculateView.
     */
    private int viewWidth, viewHeight;
    private DisplayMetrics metrics;

    private ChannelDescription mChannel;
    private PercentRelativeLayout avatarView;
    private SimpleDraweeView avatarImage;
    private AppController mAppCtrl;
    /**
     * Last accepted media list, including cameraUser while the camera runs; compared with new
     * lists to skip rebuilds and read by the no-video timer.
     */
    private List<ChannelUser> mUserList = new ArrayList<>();
    /**
     * Set when stopTx or startTx run while the fragment is not resumed; onResume performs the
     * pending transaction and clears the flag.
     */
    private boolean needRemoveCameraViewOnResume = false;
    private boolean needAddCameraViewOnResume = false;
    /**
     * Tracks avatar visibility so onVideoData only posts the hide work while the avatar is
     * showing.
     */
    private boolean displayingChannelAvatar = false;

    private Handler noVideoTimer;
    private Runnable noVideoTimerRunnable;
    /**
     * Delay in milliseconds before the no-video check runs; every incoming frame pushes it back by
     * this much.
     */
    private int NO_VIDEO_TIMER_MS = 7000;
    /**
     * Synthetic user standing for the local camera, appended to media lists in onMediaStateChange
     * while a camera exists.
     */
    private ChannelUser cameraUser;

    public static VideoFragment newInstance() {


        return new VideoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppCtrl = AppController.getInstance();
        // Hashtables wrapped as synchronized maps; frame callbacks hand UI work to runOnUiThread,
        // so they can arrive off the main thread. Iteration order of these maps is not the order
        // tiles were added.
        mTextureViews = Collections.synchronizedMap(new Hashtable<Long, MyTextureView>());
        mTextViews = Collections.synchronizedMap(new Hashtable<Long, TextView>());
        mDelegates = Collections.synchronizedMap(new Hashtable<Long, MediaViewInterface>());

        // Recomputes the layout only when the size really changes. onCalculateView itself calls
        // setLayoutParams, which causes more layout passes; without the comparison each of those
        // passes would run it again.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (viewWidth != rootView.getWidth() || viewHeight != rootView.getHeight()) {
                    Log.d("RESIZELOG", "onGlobalLayout");
                    Log.d("RESIZELOG", "viewWidth: " + viewWidth + " - viewHeight: " + viewHeight);
                    Log.d("RESIZELOG", "rootView.getWidth(): " + rootView.getWidth() + " - rootView.getHeight(): " + rootView.getHeight());
                    viewHeight = rootView.getHeight();
                    viewWidth = rootView.getWidth();
                    onCalculateView();
                }
            }
        };

        // The "#camera#" nick is mapped back to the local user's nick in createNickLabel, and it
        // never equals the local nick, so the skip in onMediaStateChange does not drop it.
        cameraUser = new ChannelUser("#camera#");
        cameraUser.setTxEnabled(true);
        // The long value -1 fits in an int, so the cast keeps -1; onMediaStateChange widens it
        // back and matches it against cameraMediaId.
        cameraUser.setMediaId((int) this.cameraMediaId.longValue());

        // The fragment is passed as host, so this view's registration reaches setDelegate and
        // starts the camera.
        cameraTextureView = new MyTextureView(this, getActivity(), cameraMediaId, mAppCtrl.getAppSettings().getUserInfo().getNick());

        // mChannel can be null when the channel is not in the list; onCreateView checks for that
        // before reading image URLs.
        mChannel = mAppCtrl.getChannelListController().getChannelListModel().getChannel(mAppCtrl.getChannel());

        noVideoTimer = new Handler();
        // Fires only after NO_VIDEO_TIMER_MS without frames, or 1 s after a one-user update. It
        // shows the avatar when no media remain, or when one remains and no local camera runs.
        noVideoTimerRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("VideoFragment", "noVideoTimerRunnable");
                if (mUserList.size() <= 0) {
                    showChannelAvatar();
                } else if (mUserList.size() == 1 && camera == null) {
                    showChannelAvatar();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // rootView holds the tiles; avatarView overlays them with the channel picture.
        View view = inflater.inflate(R.layout.fragment_video_channel, container, false);

        rootView = view.findViewById(R.id.fragment_video);
        avatarView = view.findViewById(R.id.avatar_container);
        avatarImage = view.findViewById(R.id.img_avatar);

        // Avatar source in order of priority: audio-only call drawable, channel featured image,
        // channel avatar URL, owner's avatar for a personal channel, then the channel thumbnail.
        if(mAppCtrl.isCall() && mAppCtrl.isAudioOnly()) {
            ImageRequest imageRequest =
                    ImageRequestBuilder.newBuilderWithResourceId(R.drawable.ic_screen_avatar_call_big)
                            .build();
            avatarImage.setImageURI(imageRequest.getSourceUri());
        } else if (mChannel != null && !mChannel.getFeaturedImageUrl().isEmpty()) {
            // A featured image is shown with a black placeholder and no circle: asCircle is
            // switched off again. Its percent size is set to 1, filling the whole container.
            avatarImage.getHierarchy().setPlaceholderImage(R.color.black);
            RoundingParams rf = RoundingParams.asCircle();
            rf.setRoundAsCircle(false);
            avatarImage.getHierarchy().setRoundingParams(rf);
            PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams)avatarImage.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
            info.heightPercent = 1;
            info.widthPercent = 1;
            avatarImage.requestLayout();
            avatarImage.setImageURI(mChannel.getFeaturedImageUrl());
        } else if(mChannel != null && !mChannel.getAvatarUrl().isEmpty()) {
            avatarImage.setImageURI(mChannel.getAvatarUrl());
        } else if(mAppCtrl.isPersonal()) {
            avatarImage.setImageURI(AppController.getInstance().getAppSettings().getUserAvatarThumbUri(mAppCtrl.getChannelOwnerNick()));
        } else {
            avatarImage.setImageURI(AppController.getInstance().getAppSettings().getChannelAvatarThumbUri(mAppCtrl.getChannel()));
        }

        // The listener stays on this observer so every later size change, such as rotation, reruns
        // onCalculateView.
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        if(vto.isAlive()) {
            Log.d("RESIZELOG", "calculateView - viewTreeObserver.isAlive()");
            vto.addOnGlobalLayoutListener(layoutListener);
        }

        avatarView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Catches the case where the activity does not implement VideoActivityInterface or
                // is gone, so a tap never crashes the fragment.
                try {
                    ((VideoActivityInterface) getActivity()).toggleOverlay();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // The avatar stays visible until frames arrive or a media update hides it.
        showChannelAvatar();

        // Density from these metrics converts dp for the pip size, label padding and label
        // offsets.
        metrics = getResources().getDisplayMetrics();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering with the activity is what makes it forward media callbacks here; onDetach
        // removes the registration.
        try {
            ((MyBaseActivity)getActivity()).addDelegate(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            ((MyBaseActivity)getActivity()).removeDelegate(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a camera add that startTx deferred. The flag is cleared only after commit
        // succeeds, so a failure retries on the next resume.
        if (needAddCameraViewOnResume) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.cameraview, camera).commit();
                needAddCameraViewOnResume = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (needRemoveCameraViewOnResume) {
            try {
                // stopTx already dropped its reference: the camera still attached is removed.
                Fragment attached = getActivity().getSupportFragmentManager().findFragmentById(R.id.cameraview);
                if (attached != null)
                    getActivity().getSupportFragmentManager().beginTransaction().remove(attached).commit();
                // Cleared only on success, like the add flag above.
                needRemoveCameraViewOnResume = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        MyTextureView avatar;
        TextView tv;

        // Destroys every tile before dropping the maps, the same teardown onMediaStateChange uses
        // before a rebuild.
        for(Long mediaId : mTextureViews.keySet()) {
            avatar = mTextureViews.get(mediaId);
            avatar.destroy();
            rootView.removeView(avatar);

            tv = mTextViews.get(mediaId);
            rootView.removeView(tv);
        }

        rootView.removeAllViews();
        mDelegates.clear();
        mTextureViews.clear();
        mTextViews.clear();
        mCameraPreview = null;

        super.onDestroyView();
    }


    //////////////////////////////////////////////////// MEDIA COM DATA!!!


    @Override
    public void onVideoData(VideoBucket videoBucket) {

        // The int media id is cast to long because the keys are Long; without the cast it would
        // box to Integer and never match.
        if(mDelegates.containsKey((long) videoBucket.getMediaId())) {
            mDelegates.get((long) videoBucket.getMediaId()).onVideoData(videoBucket);
        }

        // Restarts the no-video countdown on every frame, so the avatar check only runs after
        // NO_VIDEO_TIMER_MS of silence.
        noVideoTimer.removeCallbacks(noVideoTimerRunnable);
        noVideoTimer.postDelayed(noVideoTimerRunnable, NO_VIDEO_TIMER_MS);

        // Hides the avatar immediately and cancels any delayed hide, since both end in the same
        // state.
        if (displayingChannelAvatar) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    hideChannelAvatarHandler.removeCallbacks(hideChannelAvatarRunnable);
                    avatarView.setVisibility(View.GONE);
                    displayingChannelAvatar = false;
                }
            });
        }
    }

    @Override
    public void onTxStateChange(boolean txEnabled, boolean sharingAppEnabled) {

    }

    @Override
    public void onMediaStateChange(List<ChannelUser> medias) {

        Log.d("VideoFragment", "onMediaStateChange: " + medias.size());

        // In audio-only mode existing tiles and the avatar are left untouched.
        if(mAppCtrl.isAudioOnly()) {
            return;
        }

        // Decided on the remote list before cameraUser is added. No media shows the avatar at
        // once; one remote and no camera waits 1 s for the timer; anything else hides it after 1.5
        // s.
        if (medias.size() <= 0) {
            showChannelAvatar();
        } else if (medias.size() == 1 && camera == null) {
            noVideoTimer.removeCallbacks(noVideoTimerRunnable);
            noVideoTimer.postDelayed(noVideoTimerRunnable, 1000);
        } else {
            hideChannelAvatar();
        }


        if (camera != null) {
            // This adds to the caller's list, and the list is emptied at the end of this method,
            // so callers must not reuse it.
            medias.add(cameraUser);
        }

        boolean sameUsers = false;
        // If the comparison throws, sameUsers stays false and a full rebuild happens.
        try {
            sameUsers = ((VideoActivityInterface)getActivity()).compareMediaUsersListsAreEquals(medias, this.mUserList);
        } catch (Exception ex) {}

        if (sameUsers) {
            return;
        }

        MyTextureView avatar;
        TextView tv;

        // Every change to the user list rebuilds all tiles from scratch; tiles are not updated in
        // place.
        for(Long mediaId : mTextureViews.keySet()) {
            avatar = mTextureViews.get(mediaId);
            avatar.destroy();
            rootView.removeView(avatar);

            tv = mTextViews.get(mediaId);
            rootView.removeView(tv);
        }

        rootView.removeAllViews();
        mDelegates.clear();
        mTextureViews.clear();
        mTextViews.clear();
        mCameraPreview = null;

        TextView txtNick;
        Long txMediaId, rxMediaId;

        if (medias.size() > 0) {
            for (ChannelUser user: medias) {

                // Skips the local user's own remote entry by nick, ignoring case; local video
                // comes only through cameraUser.
                if(user.getNickname().equalsIgnoreCase(mAppCtrl.getAppSettings().getUserInfo().getNick())) {
                    continue;
                }

                Log.d("CAMERALOG", "onMediaStateChange: nick: " + user.getNickname());
                Log.d("CAMERALOG", "onMediaStateChange: mediaId: " + user.getMediaId());
                Log.d("CAMERALOG", "onMediaStateChange: sharingId: " + user.getAppSharingId());

                txMediaId = null;
                rxMediaId = null;

                // One user can yield two tiles, camera video under its media id and a screen share
                // under its sharing id. Both go in the same map, so the ids must differ.
                if (user.isTxEnabled()) {
                    txMediaId = (long)user.getMediaId();
                }

                if (user.isAppSharringEnabled()) {
                    rxMediaId = (long)user.getAppSharingId();
                }

                // The local camera reuses cameraTextureView. Any failure is swallowed, leaving the
                // camera without a tile until the next rebuild.
                if (txMediaId != null && txMediaId.equals(cameraMediaId)) {

                        try {
                            rootView.addView(cameraTextureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                            cameraTextureView.init();


                            mTextureViews.put(txMediaId, cameraTextureView);
                            txtNick = createNickLabel(user.getNickname());
                            rootView.addView(txtNick);
                            mTextViews.put(txMediaId, txtNick);

                            ((VideoActivityInterface) getActivity()).setMediaIdRx(this.displaySingle && this.displaySingleId != null && this.mTextureViews.containsKey(this.displaySingleId) ? this.displaySingleId.intValue() : 0);

                        } catch (Exception e) {
                        }

                }
                else {

                    // A remote camera tile; it joins mDelegates only once the view calls
                    // setDelegate, which also triggers the layout.
                    if (txMediaId != null) {
                        avatar = new MyTextureView(this, getActivity(), txMediaId, user.getNickname());
                        avatar.init();
                        rootView.addView(avatar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        mTextureViews.put(txMediaId, avatar);

                        txtNick = createNickLabel(user.getNickname());
                        rootView.addView(txtNick);
                        mTextViews.put(txMediaId, txtNick);
                    }

//Alguem comecou a compartilhar a tela
                    if (rxMediaId != null) {
                        // A screen-share tile is built exactly like a camera tile but keyed by the
                        // sharing id.
                        avatar = new MyTextureView(this, getActivity(), rxMediaId, user.getNickname());
                        avatar.init();
                        rootView.addView(avatar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        mTextureViews.put(rxMediaId, avatar);

                        txtNick = createNickLabel(user.getNickname());
                        rootView.addView(txtNick);
                        mTextViews.put(rxMediaId, txtNick);
                    }
                }

            }
        }

        // mUserList stores the full list, camera included, so the next update compares against
        // everything that was shown.
        mUserList.clear();
        mUserList.addAll(medias);
        medias.clear();

        ((VideoActivityInterface) getActivity()).setMediaIdRx(this.displaySingle && this.displaySingleId != null && this.mTextureViews.containsKey(this.displaySingleId) ? this.displaySingleId.intValue() : 0);
    }

    @Override
    public void onTextureViewTouch(Long mediaId, MotionEvent event) {

        Log.d("CAMERALOG", "VideoFragment: onTextureViewTouch - mediaId: " + mediaId);

        try {
            // A tap on a tile always brings the overlay up first if it was hidden.
            if (!((VideoActivityInterface) getActivity()).isOverlayActive())
                ((VideoActivityInterface) getActivity()).toggleOverlay();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (((VideoActivityInterface) getActivity()).isFullScreen()) {
            // Toggles between grid and single mode, except in pip where tapping the small tile
            // keeps single mode. Example: single on A with pip B; tapping B leaves displaySingle
            // true and selects B, swapping them; tapping A returns to the grid.
            if (!this.displaySingle || !this.displayPip || mediaId.equals(this.displaySingleId)) {
                this.displaySingle = !this.displaySingle;
            }
            this.selectMedia(mediaId, !this.displaySingle);
        }
    }

    @Override
    public void recreateView(final Long mediaId, final String nick) {
        if (mediaId != null) {
            // Replaces the tile for mediaId with a fresh view and label on the UI thread. The old
            // delegate is dropped, so the new view must register again through setDelegate.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyTextureView avatar;
                    TextView tv;
                    try {
                        //destroy textureview
                        avatar = mTextureViews.get(mediaId);
                        // With no tile for this id, destroy() throws and the catch ends the
                        // replacement at this point.
                        avatar.destroy();
                        rootView.removeView(avatar);
                        mDelegates.remove(mediaId);
                        mTextureViews.remove(mediaId);

                        avatar = new MyTextureView(VideoFragment.this, getActivity(), mediaId, nick);
                        avatar.init();
                        rootView.addView(avatar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        mTextureViews.put(mediaId, avatar);

                        tv = mTextViews.get(mediaId);
                        rootView.removeView(tv);
                        mTextViews.remove(mediaId);
                        tv = createNickLabel(nick);
                        rootView.addView(tv);
                        mTextViews.put(mediaId, tv);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean changeFlashState(boolean isOn) {
        // Returns false when no camera runs; otherwise returns the camera's own result.
        if (this.camera != null) {
            return this.camera.changeFlashState(isOn);
        } else {
            return false;
        }
    }

    @Override
    public void setDelegate(MediaViewInterface delegate, Long mediaId) {

        // Id 0 is never stored as a delegate; 0 is the value used elsewhere to mean no selection.
        if (mediaId != 0) {
            this.mDelegates.put(mediaId, delegate);
        }

        // The camera starts only once its preview tile has registered, so frames have somewhere to
        // go.
        if (mediaId.equals(cameraMediaId) && camera != null) {
            camera.startCamera();
        }

        // Relayout on each registration, so tiles are placed as they come up one by one.
        calculateView();
    }

    @Override
    public void removeDelegate(Long mediaId) {
        if (this.mDelegates.containsKey(mediaId)) {
            this.mDelegates.remove(mediaId);
        }
    }

    //////////////////////////////////////////////
    // Funcoes para controlar as diferentes     //
    // layouts de acordo com a preferencia      //
    // //////////////////////////////////////////

    public long getSelectedMedia() {
        // Returns 0 when no single tile is selected.
        if (this.displaySingle && this.displaySingleId != null) {
            return this.displaySingleId;
        }
        return 0;
    }

    public void selectMedia(Long mediaId, boolean displayAllMedia) {

        Log.d("CAMERALOG", "VideoFragment: selectMedia - mediaId: " + mediaId + " - displayAllMedia: " + displayAllMedia);

        // displayAllMedia false means single mode; the id is kept only if a tile exists for it.
        this.displaySingle = !displayAllMedia;
        this.displaySingleId = null;

        if (mediaId != null && this.mTextureViews.containsKey(mediaId)) {
            this.displaySingleId = mediaId;
        }

        // With one tile, single mode changes nothing, so it returns before hiding tiles or
        // requesting streams.
        if (this.displaySingle && this.mTextureViews.size() == 1) {
            return;
        }

        MyTextureView avatar;
        TextView txtNick;

        // In single mode every tile and label is hidden here, then the selected pair is shown
        // again.
        for(final Long currentMediaId : mTextureViews.keySet()) {
            avatar = mTextureViews.get(currentMediaId);
            avatar.setVisibility(this.displaySingle ? View.GONE : View.VISIBLE);

            txtNick = mTextViews.get(currentMediaId);
            txtNick.setVisibility(this.displaySingle ? View.GONE : View.VISIBLE);
        }

        if (mediaId != null && mTextureViews.containsKey(mediaId)) {
            avatar = mTextureViews.get(mediaId);
            avatar.setVisibility(View.VISIBLE);
        }

        if (mediaId != null && mTextViews.containsKey(mediaId)) {
            txtNick = mTextViews.get(mediaId);
            txtNick.setVisibility(View.VISIBLE);
        }

        calculateView();

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Asks for only the selected stream in single mode, otherwise for all streams.
                    if (displaySingle && displaySingleId != null) {
                        mAppCtrl.requestMediaIdStream(displaySingleId.intValue());
                    } else {
                        mAppCtrl.requestSelectMediaIdRxAll();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void hideRemoteView() {
        rootView.setVisibility(View.GONE);
    }

    @Override
    public void showRemoteView() {
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void changeCameraProfile(MyHeartTransmissor.Profile profile) {
        // Does nothing when no camera runs.
        if (this.camera != null) {
            this.camera.changeCameraProfile(profile);
        }
    }

    private void calculateView() {
        this.onCalculateView();
    }

    /**
     * Chooses a layout from the tile count; it does nothing until at least one tile exists.
     */
    private void onCalculateView() {

        Log.d("RESIZELOG", "onCalculateView");

        //layout type picker
        int videoCount = this.mTextureViews.size();

        if (videoCount <= 0) {
            return;
        }

        if (videoCount == 2 && mAppCtrl.isCall()) {
            this.displayPip = true;
        } else {
            this.displayPip = false;
        }

        // In single mode the selected tile fills the view; other tiles stay hidden from
        // selectMedia unless pip applies. With a null selection it returns without laying out.
        if (this.displaySingle) {
            if (this.displaySingleId == null) {
                return;
            }

            this.displaySingle(this.displaySingleId);

            //esse parte eh soh pra escopo de duas pessoas
            if (this.displayPip) {
                for(final Long currentMediaId : this.mTextureViews.keySet()) {
                    if (!this.displaySingleId.equals(currentMediaId)) {
                        this.displayPip(currentMediaId);
                    }
                }
            }

            return;
        }

        // Counts 1 and 2 split the view, 3, 5 and 7 have their own patterns, and every other count
        // goes to the two-per-row grid.
        switch (videoCount) {
            case 1:
            case 2:

                this.displayOneOrTwo(videoCount);

                break;
            case 3:
                this.displayThree();

                break;
            case 5:
                this.displayFive();

                break;
            case 7:
                this.displaySeven();
                break;
            default:
                this.displayMultipleOfTwo(videoCount);
                break;
        }
    }



    //funcao para display o remoto com full screen
    private void displaySingle(Long mediaId) {

        // The label's bottom is 0, placing it at the bottom edge of the full-screen tile.
        this.setVideoPosition(mTextureViews.get(mediaId), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, Gravity.TOP | Gravity.LEFT, false);
        this.setLabelPosition(mTextViews.get(mediaId), ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
    }

    //funcao para display em pip, quando o full screen jah esta aplicado em um video remoto
    private void displayPip(Long mediaId) {
        // A 75 dp square placed 16 dp from the bottom-left corner; at density 2 that is 150 px
        // with 32 px margins. bringToFront draws it over the full-screen tile.
        int size = (int)(metrics.density * 75);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.bottomMargin = params.leftMargin = (int)(metrics.density * 16);

        try {
            mTextureViews.get(mediaId).setLayoutParams(params);
            mTextureViews.get(mediaId).setVisibility(View.VISIBLE);
            mTextureViews.get(mediaId).bringToFront();
            mTextureViews.get(mediaId).setInPipMode(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Funcao para um ou dois remotos virar o display
    private void displayOneOrTwo(int videoCount) {
        // Portrait stacks tiles vertically, landscape places them side by side. Example portrait
        // 1000 px high with two tiles: y = 500, tops 0 and 500; the first label sits 500 px above
        // the bottom, the second at 0.
        int width = this.viewWidth;
        int height = this.viewHeight;

        if (isPortrait(width, height)) {
            //x e y para o avatar e o nick
            int y;
            int i = 0;
            for(final Long mediaId : this.mTextureViews.keySet()) {
                y = height / videoCount;

                this.setVideoPosition(mTextureViews.get(mediaId), ViewGroup.LayoutParams.MATCH_PARENT, y, 0, i * y, Gravity.CENTER_HORIZONTAL, false);
                this.setLabelPosition(mTextViews.get(mediaId), ViewGroup.LayoutParams.MATCH_PARENT, 0, (videoCount == 1 || i != 0 ? 0 : y));
                i++;
            }

        } else {
            int x;
            int i = 0;
            for(final Long mediaId : this.mTextureViews.keySet()) {
                x = width / videoCount;

                // Landscape example: width 1200 with two tiles gives x = 600, tiles at left 0 and
                // 600, each label under its own tile.
                this.setVideoPosition(mTextureViews.get(mediaId), x, ViewGroup.LayoutParams.MATCH_PARENT, x * i, 0, Gravity.CENTER_VERTICAL, false);
                this.setLabelPosition(mTextViews.get(mediaId), x, x * i, 0);
                i++;
            }

        }
    }

    private void displayThree() {
        int width = this.viewWidth;
        int height = this.viewHeight;

        int x, y;
        int i = 0;

        if (isPortrait(width, height)) {

            // The +1 rounds each cell up one pixel, so integer division leaves no gap. Portrait
            // puts the first tile across the top half and splits the bottom half between the other
            // two.
            y = height / 2 + 1;
            x = width / 2 + 1;

            for(final Long mediaId : this.mTextureViews.keySet()) {
                if (i == 0) {
                    this.setVideoPosition(mTextureViews.get(mediaId), ViewGroup.LayoutParams.MATCH_PARENT, y, 0, 0, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), ViewGroup.LayoutParams.MATCH_PARENT, 0, y);
                } else {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, ViewGroup.LayoutParams.MATCH_PARENT, x * (i - 1), y, Gravity.BOTTOM | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, x * (i - 1), 0);
                }
                i++;
            }

        } else {
            // Landscape gives the first tile the left half at full height and stacks the other two
            // in the right half.
            y = height / 2 + 1;
            x = width / 2 + 1;

            for (final Long mediaId : this.mTextureViews.keySet()) {
                if (i == 0) {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, 0, 0);
                } else {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y, x, y * (i - 1), Gravity.TOP | Gravity.RIGHT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, x, (i == 1 ? y : 0));
                }
                i++;
            }

        }
    }

    private void displayFive() {
        int width = this.viewWidth;
        int height = this.viewHeight;

        int x, y;
        int i = 0;

        if (isPortrait(width, height)) {

            // Portrait uses three rows of h/3+1: two tiles on top, one full-width in the middle,
            // two at the bottom. Label offsets from the bottom are 2y, y and 0 per row.
            y = height / 3 + 1;
            x = width / 2 + 1;

            for(final Long mediaId : this.mTextureViews.keySet()) {
                if (i <= 1) {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y, x * i, 0, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, x * i, y * 2);
                } else if (i == 2) {
                    this.setVideoPosition(mTextureViews.get(mediaId), ViewGroup.LayoutParams.MATCH_PARENT, y, 0, y, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), ViewGroup.LayoutParams.MATCH_PARENT, 0, y);
                } else {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y, x * (i - 3), 0, Gravity.BOTTOM | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, x * (i - 3), 0);
                }
                i++;
            }

        } else {
            // Landscape uses three columns: two stacked tiles, one full-height tile in the middle,
            // two stacked tiles on the right.
            y = height / 2 + 1;
            x = width / 3 + 1;

            for(final Long mediaId : this.mTextureViews.keySet()) {
                if (i <= 1) {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y, 0, y * i, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, 0, (i == 0 ? y : 0));
                } else if (i == 2) {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, ViewGroup.LayoutParams.MATCH_PARENT, x, 0, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, x, 0);
                } else {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y, x * 2, y * (i - 3), Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, x * 2, (i == 3 ? y : 0));
                }
                i++;
            }

        }
    }

    private void displaySeven() {
        int width = this.viewWidth;
        int height = this.viewHeight;

        int x, y;
        int i = 0;

        if (isPortrait(width, height)) {
            // Portrait uses four rows and two columns. Tiles 0 and 1 sit left in rows 0 and 1,
            // tile 2 spans rows 0-1 on the right, and tiles 3 to 6 fill rows 2 and 3.
            y = height / 4 + 1;
            x = width / 2 + 1;

            for(final Long mediaId : this.mTextureViews.keySet()) {
                if (i <= 1) {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y, 0, y * i, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, 0, (i == 0 ? y * 3 : y * 2));
                } else if (i == 2) {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y * 2, x, 0, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, x, y * 2);
                } else {
                    // Column i%2 and row ceil(i/2): tile 3 goes to column 1, row 2; tile 4 to
                    // column 0, row 2; tile 5 to column 1, row 3; tile 6 to column 0, row 3.
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y, x * (i % 2), y * (int)Math.ceil(((i) / 2.0)), Gravity.TOP | Gravity.LEFT, false);

                    if (i <= 4) {
                        this.setLabelPosition(mTextViews.get(mediaId), x, x * (i % 2), y);
                    } else {
                        this.setLabelPosition(mTextViews.get(mediaId), x, x * (i % 2), 0);
                    }
                }
                i++;
            }

        } else {
            // Landscape uses two rows and four columns. Column 0 holds tiles 0 and 1, tile 2 spans
            // columns 1-2 on top, tiles 3 and 4 sit beneath it, and column 3 holds tiles 5 and 6.
            y = height / 2 + 1;
            x = width / 4 + 1;

            for(final Long mediaId : this.mTextureViews.keySet()) {

                if (i <= 1) {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y, 0, y * i, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, 0, (i == 0 ? y : 0));
                }
                else if (i == 2) {
                    this.setVideoPosition(mTextureViews.get(mediaId), x * 2, y, x, 0, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x * 2, x, y);
                }
                else if (i == 3) {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y, x, y, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, x, 0);
                } else if (i == 4) {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y, x * 2, y, Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, x * 2, 0);
                } else {
                    this.setVideoPosition(mTextureViews.get(mediaId), x, y, x * 3, y * ((i - 1) % 2), Gravity.TOP | Gravity.LEFT, false);
                    this.setLabelPosition(mTextViews.get(mediaId), x, x * 3, (i == 5 ? y : 0));
                }
                i++;
            }

        }
    }

    /**
     * Odd counts from 9 up also arrive here and leave one cell of the last row or column empty.
     */
    private void displayMultipleOfTwo(int videoCount) {
        int width = this.viewWidth;
        int height = this.viewHeight;

        if (isPortrait(width, height)) {
            int x = 2;

            // Portrait uses two columns and ceil(n/2) rows. Example n = 4, height 1000: y = 501;
            // tile 3 sits in column 1 with top 501; tile 0's label sits 501 px above the bottom.
            int y = height / (int)Math.ceil(videoCount / 2.0) + 1;
            x = width / x + 1;

            int i = 0;
            for(final Long mediaId : this.mTextureViews.keySet()) {
                this.setVideoPosition(mTextureViews.get(mediaId), x, y, x * (i % 2), y * (int)Math.ceil((i + 1) / 2.0) - y, Gravity.TOP | Gravity.LEFT, false);
                this.setLabelPosition(mTextViews.get(mediaId), x, x * (i % 2), y * (int)Math.ceil(((this.mTextureViews.size() - 1 - i) + 1) / 2.0) - y);
                i++;
            }

        } else {
            int x, y;
            // Landscape uses two rows filled column by column: tile i goes to column
            // ceil((i+1)/2)-1 and row i%2. Example n = 6, width 1200: x = 401, tile 5 at left 802,
            // bottom row.
            y = height / 2 + 1;
            x = width / (int) Math.ceil(videoCount / 2.0) + 1;

            int i = 0;

            for (final Long mediaId : this.mTextureViews.keySet()) {
                this.setVideoPosition(mTextureViews.get(mediaId), x, y, x * ((int)Math.ceil((i + 1) / 2.0) - 1), y * (i % 2), Gravity.TOP | Gravity.LEFT, false);
                this.setLabelPosition(mTextViews.get(mediaId), x, x * ((int)Math.ceil((i + 1) / 2.0) - 1), y * ((this.mTextureViews.size() - 1 - i) % 2));
                i++;
            }

        }
    }


    public boolean hasVideoTx() {
        if (this.camera != null) {
            // Reports the camera's own running state; false when no camera exists.
            return this.camera.isRunning();
        }

        return false;
    }

    @Override
    public void pauseVideoTx() {
        if (this.camera != null) {
            // The local tile shows the avatar while the camera is paused; resumeVideoTx hides it
            // again.
            this.camera.pauseCamera();
            cameraTextureView.showAvatar();
        }
    }

    @Override
    public void resumeVideoTx() {
        if (this.camera != null) {
            this.camera.resumeCamera();
            cameraTextureView.hideAvatar();
        }
    }

    @Override
    public void startTx() {

        Log.d("CAMERALOG", "VideoFragment: startTx");

        // The settings choose between the two camera implementations.
        if(mAppCtrl.getAppSettings().isCamera2Enabled()) {
            this.camera = Camera2VideoFragment.newInstance();
        } else {
            this.camera = CameraVideoFragment.newInstance();
        }
        // The fragment becomes the camera's delegate, so local frames reach onCameraData and then
        // the preview tile.
        this.camera.setDelegate(this);
        this.camera.setPreviewTexture(cameraTextureView);

        try {
            if(isResumed()) {
                // The local tile itself appears only on the next onMediaStateChange, which appends
                // cameraUser once camera is set.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.cameraview, this.camera).commit();
            } else {
                // The transaction waits for onResume while the fragment is not resumed.
                needAddCameraViewOnResume = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void stopTx() {

        Log.d("CAMERALOG", "VideoFragment: stopTx");

        try {
            if(isResumed()) {
                if (camera != null)
                    getActivity().getSupportFragmentManager().beginTransaction().remove(camera).commit();
            } else {
                // A camera whose add still waits for onResume is not added at all.
                needAddCameraViewOnResume = false;
                needRemoveCameraViewOnResume = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The reference is dropped in every case, so the next media update no longer adds the
        // local tile.
        camera = null;
    }

    @Override
    public void flipCamera() {
        if (this.camera != null) {
            this.camera.flipCamera();
        }
    }

    @Override
    public void showChannelAvatar() {
        Log.d("VideoFragment", "showChannelAvatar");
        // Cancels every pending delayed hide, so an earlier hideChannelAvatar cannot undo this.
        hideChannelAvatarHandler.removeCallbacks(hideChannelAvatarRunnable);
        avatarView.setVisibility(View.VISIBLE);
        displayingChannelAvatar = true;
    }

    /**
     * Created at field setup, so it uses the Looper of the thread constructing the fragment.
     */
    private Handler hideChannelAvatarHandler = new Handler();

    @Override
    public void hideChannelAvatar() {
        // Each call queues one more delayed hide of 1.5 s; showChannelAvatar cancels all of them.
        hideChannelAvatarHandler.postDelayed(hideChannelAvatarRunnable, 1500);
    }

    private Runnable hideChannelAvatarRunnable = new Runnable() {
        @Override
        public void run() {
            avatarView.setVisibility(View.GONE);
            displayingChannelAvatar = false;
        }
    };

    @Override
    public void onClick(View view) {
        try {
            ((VideoActivityInterface) getActivity()).toggleOverlay();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCameraData(VideoBucket data) {
        // Local frames go to the delegate under -1, which is cameraTextureView after it registers.
        // These frames do not restart the no-video timer.
        if(mDelegates.containsKey(this.cameraMediaId)) {
            mDelegates.get(this.cameraMediaId).onVideoData(data);
        }
    }

    private TextView createNickLabel(String nick) {

        // Maps the synthetic camera nick back to the local user's nick.
        if (nick.equalsIgnoreCase("#camera#")) {
            nick = mAppCtrl.getAppSettings().getUserInfo().getNick();
        }

        TextView tv = new TextView(getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tv.setTextColor(Color.WHITE);
        tv.setText(nick);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setBackgroundResource(R.drawable.gradient_black_transp_bottom_top);
        // The padding is 4 dp above and below, converted with the display density.
        tv.setPadding(0, (int)(metrics.density * 4), 0, (int)(metrics.density * 4));

        return tv;
    }

    /**
     * Every grid layout takes the tile out of pip mode, so a tile shrunk by displayPip returns to
     * normal size.
     */
    private void setVideoPosition(MyTextureView avatar, int width, int height, int leftMargin, int topMargin, int gravity, boolean inPipMode) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = gravity;
        params.topMargin = topMargin;
        params.leftMargin = leftMargin;


        try {
            avatar.setInPipMode(false);
            avatar.setLayoutParams(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setLabelPosition(View label, int width, int leftMargin, int bottom) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        params.leftMargin = leftMargin;
        // The bottom value is the distance from rootView's bottom edge, lowered by 2 dp; at
        // density 3, a bottom of 0 gives a margin of -6 px.
        params.bottomMargin = bottom - (int)(metrics.density * 2);

        try {
            label.setLayoutParams(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean isPortrait(int width, int height) {

        // On TV a view taller than three quarters of its width counts as portrait. For 1000x800,
        // 800 > 750 gives portrait; other devices need height > width.
        if(AppSettings.IsTv() && height > (int)(width * 0.75)) {
            return true;
        }

        return height > width;
    }

    /**
     * Implemented by the tile views that receive frames; setDelegate registers them under their
     * media id.
     */
    public interface MediaViewInterface {

        public void onVideoData(VideoBucket videoBucket);
    }
}
