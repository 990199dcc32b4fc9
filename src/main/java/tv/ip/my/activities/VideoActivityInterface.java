/*
 * Contract the channel screen implements so the fragments it hosts can reach it through this
 * interface instead of the activity class. The attach methods register each fragment's
 * MyVideoActivity callback interface, so the screen can later push chat, conference, options and
 * ban-list updates into it. The other methods let a fragment open the owner's panels, change the
 * layout and control video reception and the user's own camera transmission. The ban-list fragment
 * is the only one with a matching detach in this contract.
 */
package tv.ip.my.activities;

import java.util.List;

import tv.ip.my.controller.ResponseListener;
import tv.ip.my.model.ChannelUser;
import tv.ip.myheart.MyHeartTransmissor;

/**
 * What the channel screen (MyVideoActivity) offers the fragments it hosts: the video tiles, the
 * chat, conference and options pages and the panels it opens over the screen.
 */
public interface VideoActivityInterface {
    // fragments register themselves when they attach
    void onChannelChatFragmentAttach(MyVideoActivity.ChannelChatInterface chatFragment);
    void onChannelConferenceFragmentAttach(MyVideoActivity.ChannelConferenceInterface conferenceFragment);
    void onChannelOptionsFragmentAttach(MyVideoActivity.ChannelOptionsInterface optionsFragment);
    void onChannelBanUserListFragmentAttach(MyVideoActivity.ChannelAudienceInterface channelBanUserList);
    void onChannelBanUserListFragmentDetach();

    // users
    void onCreatePrivateMessage(String targetUsername, boolean isGroup);
    void showPrivateMessage(String nickname, boolean isGroup);
    void showProfile(String userNick);
    void requestKick(String nick, String actionReason);
    void showUserListToResult();

    // the owner's panels
    void editTopic();
    void showSelectActivityPeriodFragment();
    void showWelcomeMessageSetupFragment();
    void showBannerSetupFragment();
    void showBanListFragment();
    void showChannelEventSetupFragment();
    void showDatePicker();
    void onChannelEventAlarmCreated();
    void showAVSettings();
    void updateOptionsSwitches();
    ResponseListener getResponseListener();
    void closeActivity(boolean mustPauseTransmission);

    // screen layout
    void hideToolbar();
    void showToolbar();
    void lockTabPaging();
    void unlockTabPaging();
    boolean isFullScreen();
    void toggleOverlay();
    boolean isOverlayActive();

    // video
    int getCurrentMediaId();
    void setMediaIdRx(int mediaId);
    boolean isSelectedMyCamPreview();
    /**
     * True when the two media user lists count as equal, so a caller can skip a redraw when a new
     * media state brings no change.
     */
    boolean compareMediaUsersListsAreEquals(List<ChannelUser> mediaUserList, List<ChannelUser> otherMediaUserList);
    void showMediaIdOnConferenceList(boolean show);
    boolean hasVideoTx();
    void pauseVideoTx();
    void resumeVideoTx();
    void changeCameraProfile(MyHeartTransmissor.Profile profile);
}
