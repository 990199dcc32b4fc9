package tv.ip.my.activities;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.cloudStream.CloudStreamController;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.IClsEvents;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.fragments.PhoneStatePermissionFragment;
import tv.ip.my.fragments.PrivateMessageFragment;
import tv.ip.my.quiz.PollBaseFragment;
import tv.ip.my.quiz.PollController;
import tv.ip.my.quiz.QuizController;
import tv.ip.my.util.Logger;
import tv.ip.my.util.NotificationParams;

/**
 * Video screen that also hosts quiz and poll overlays and their dialogs. On non-TV devices, each
 * overlay locks the screen to portrait while it is shown and releases it to sensor orientation
 * when it is closed.
 */
public class MyVideoActivity extends MyBaseActivity implements SensorEventListener, IClsEvents,
        CloudStreamController.ClsPlayerEvents, VideoActivityInterface, QuizController.QuizListener, PollController.PollListener,
        PhoneStatePermissionFragment.PhoneStatePermissionListener {

    private QuizController quizController;
	private PollController pollController;
    /**
     * True while a quiz or poll dialog or view is on screen. It is set when one is shown and
     * cleared by its close buttons or by closePollView.
     */
    private boolean isDisplayingQuizView;
    private ChannelChatInterface chatFragment;
    private PrivateMessageFragment privateMessageFragment;


    /**
     * Shows a dialog that cannot be cancelled, so only its close button dismisses it, clears the
     * flag and restores sensor orientation.
     */
    @Override
    public void showQuizQuestionTooLateDialog() {
        // Checked both before posting and inside the runnable, because the activity can start
        // finishing in between.
        if( isFinishing() ) return;
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( isFinishing() ) return;
                AlertDialog.Builder builder = new AlertDialog.Builder( MyVideoActivity.this );
                View v = getLayoutInflater().inflate( R.layout.fragment_question_too_late, null );
                final Button btClose = (Button) v.findViewById( R.id.btn_close );
                builder.setView( v );
                builder.setCancelable( false );
                try {
                    final AlertDialog dialog = builder.show();
                    // This is set only if show() did not throw, because an exception skips the
                    // rest of the try block.
                    isDisplayingQuizView = true;
                    btClose.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
                            dialog.dismiss();
                        }
                    } );
                } catch( Exception e ) {}
                if( !mAppController.getAppSettings().isTv() )
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                // Closes any open keyboard so the dialog is not hidden behind it.
                if( chatFragment != null )
                    chatFragment.closeKeyboard();
                if( privateMessageFragment != null )
                    privateMessageFragment.closeKeyboard();
            }
        } );
    }

    /**
     * Same flow as showQuizQuestionTooLateDialog, with the slow-connection layout.
     */
    @Override
    public void showQuizNetworkFail() {
        if( isFinishing() ) return;
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( isFinishing() ) return;
                AlertDialog.Builder builder = new AlertDialog.Builder( MyVideoActivity.this );
                View v = getLayoutInflater().inflate( R.layout.fragment_quiz_slow_connection, null );
                final Button btClose = (Button) v.findViewById( R.id.btn_close );
                builder.setView( v );
                builder.setCancelable( false );
                try {
                    final AlertDialog dialog = builder.show();
                    isDisplayingQuizView = true;
                    btClose.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
                            dialog.dismiss();
                        }
                    } );
                } catch( Exception e ) {}
                if( !mAppController.getAppSettings().isTv() )
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                if( chatFragment != null )
                    chatFragment.closeKeyboard();
                if( privateMessageFragment != null )
                    privateMessageFragment.closeKeyboard();
            }
        } );
    }

    @Override
    public QuizController getQuizController() {
        return quizController;
    }

    @Override
    public void finishPoll( final String skey ) {
        // A failure while fetching matches is logged and does not stop the poll from being
        // finished.
        try {
			getMatches(skey, 0);
        } catch( Exception e ) {
            Logger.logException( e );
        }
        if( pollController == null ) return;
        pollController.finish();
		// Cleared so that getPollController returns null after the poll ends. A second call
		// returns at the null check.
		pollController = null;
    }

    @Override
    public PollController getPollController() {
        return pollController;
    }

    @Override
    public void showPollView( Fragment fragment , String tag , boolean isPollView ) {
        // Removes any fragment already under the same tag, so the same view is never stacked
        // twice.
        closePollView( tag );

        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if( isPollView )
                ft.setCustomAnimations( R.anim.slide_top_in, R.anim.slide_bottom_out, R.anim.slide_top_in, R.anim.slide_bottom_out );
            ft.add( R.id.root , fragment , tag );
            // Allows the commit after the state has been saved, at the cost of losing this change
            // if the activity is recreated.
            ft.commitAllowingStateLoss();
            isDisplayingQuizView = true;
			pollController.setViewOpen(true);
            if( !mAppController.getAppSettings().isTv() )
                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            if( chatFragment != null )
                chatFragment.closeKeyboard();
            if( privateMessageFragment != null )
                privateMessageFragment.closeKeyboard();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void closePollView( String tag ) {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag( tag );
            ((PollBaseFragment) fragment ).close();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations( R.anim.slide_top_in, R.anim.slide_bottom_out );
            ft.remove( fragment );
            ft.commitAllowingStateLoss();
            isDisplayingQuizView = false;
			pollController.setViewOpen(false);
        } catch( Exception e ) {}
        if( !mAppController.getAppSettings().isTv() )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
    }

    @Override
    public boolean isPollActivityInForeground() {
        return isResumed;
    }

    /**
     * Kept so a new requirements dialog can dismiss the previous one first, which leaves at most
     * one on screen.
     */
    private AlertDialog missingRequirementsDialog;

    @Override
    public void showPollMissingRequirementsDialog( final Set<PollController.PollRequirements> pollRequirements , final Set<PollController.PollRequirements> missingParams ) {
        if( isFinishing() ) return;
        runOnUiThread( new Runnable() {
            public void run() {
                if( isFinishing() ) return;
                AlertDialog.Builder builder = new AlertDialog.Builder( MyVideoActivity.this , R.style.DialogTransparent );
                View v = getLayoutInflater().inflate( R.layout.fragment_poll_missing_requirements , null );
                final Button btClose = (Button) v.findViewById( R.id.btn_close );
                final Button btGoProfile = (Button) v.findViewById( R.id.btn_go_profile );
                final View llGender = v.findViewById( R.id.gender );
                final View ivGenderYes = v.findViewById( R.id.gender_ok );
                final View ivGenderNo = v.findViewById( R.id.gender_missing );
                final View llAge = v.findViewById( R.id.age );
                final View ivAgeYes = v.findViewById( R.id.age_ok );
                final View ivAgeNo = v.findViewById( R.id.age_missing );
                final View llLocation = v.findViewById( R.id.location );
                final View ivLocationYes = v.findViewById( R.id.location_ok );
                final View ivLocationNo = v.findViewById( R.id.location_missing );
                final View tvRequestingLocation = v.findViewById( R.id.requesting_location );

                // Everything starts hidden. Only the requirements the poll asks for become
                // visible, each marked as met or missing.
                llGender.setVisibility( View.GONE );
                ivGenderYes.setVisibility( View.GONE );
                ivGenderNo.setVisibility( View.GONE );
                llAge.setVisibility( View.GONE );
                ivAgeYes.setVisibility( View.GONE );
                ivAgeNo.setVisibility( View.GONE );
                llLocation.setVisibility( View.GONE );
                ivLocationYes.setVisibility( View.GONE );
                ivLocationNo.setVisibility( View.GONE );
                tvRequestingLocation.setVisibility( View.GONE );

                if( pollRequirements.contains( PollController.PollRequirements.GENDER ) ) {
                    llGender.setVisibility( View.VISIBLE );
                    if( missingParams.contains( PollController.PollRequirements.GENDER ) )
                        ivGenderNo.setVisibility( View.VISIBLE );
                    else
                        ivGenderYes.setVisibility( View.VISIBLE );
                }

                if( pollRequirements.contains( PollController.PollRequirements.AGE ) ) {
                    llAge.setVisibility( View.VISIBLE );
                    if( missingParams.contains( PollController.PollRequirements.AGE ) )
                        ivAgeNo.setVisibility( View.VISIBLE );
                    else
                        ivAgeYes.setVisibility( View.VISIBLE );
                }

                if( pollRequirements.contains( PollController.PollRequirements.LOCATION ) ) {
                    llLocation.setVisibility( View.VISIBLE );
                    if( missingParams.contains( PollController.PollRequirements.LOCATION ) )
                        ivLocationNo.setVisibility( View.VISIBLE );
                    else
                        ivLocationYes.setVisibility( View.VISIBLE );
					
					// The location-lookup notice appears only when location is required and a
					// request is still in progress.
					if( mAppController.isRequestingLocation() )
						tvRequestingLocation.setVisibility( View.VISIBLE );
                }

                builder.setView( v );
                builder.setCancelable( false );
				if( missingRequirementsDialog != null ) {
					try {
						missingRequirementsDialog.dismiss();
					} catch( Exception e ) {}
				}
                try {
					missingRequirementsDialog = builder.show();
                    isDisplayingQuizView = true;
                    btClose.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
							if( missingRequirementsDialog != null )
								missingRequirementsDialog.dismiss();
                            // Both buttons close this activity. Go-to-profile then opens
                            // ProfileActivity in edit mode.
                            closeActivity( false );
                        }
                    } );
                    btGoProfile.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
                                setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
							if( missingRequirementsDialog != null )
								missingRequirementsDialog.dismiss();
							closeActivity( false );
							Intent intent = new Intent( MyVideoActivity.this , ProfileActivity.class );
                            intent.putExtra( "EXTRA_EDIT_PROFILE" , true );
                            startActivity( intent );
                        }
                    } );
                } catch( Exception e ) {}
                if( !mAppController.getAppSettings().isTv() )
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                if( chatFragment != null )
                    chatFragment.closeKeyboard();
                if( privateMessageFragment != null )
                    privateMessageFragment.closeKeyboard();
            }
        } );
    }

    /**
     * Returns 0 when no birth date is stored, which means a value of 0 millis.
     */
    @Override
    public int getAge() {
        long birthDateMillis = mAppController.getAppSettings().getUserInfo().getBirthDate();
        int age = 0;

        if( birthDateMillis != 0 ) {
            Calendar birthDate = Calendar.getInstance();
            birthDate.setTimeInMillis( birthDateMillis );
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis( System.currentTimeMillis() );
            age = today.get( Calendar.YEAR ) - birthDate.get( Calendar.YEAR );

            // The year difference is reduced by one if this year's birthday has not come yet. For
            // example, a difference of 30 with the birthday one day later this month gives 29.
            if ( birthDate.get( Calendar.MONTH ) > today.get( Calendar.MONTH ) || ( birthDate.get( Calendar.MONTH ) == today.get( Calendar.MONTH ) && birthDate.get( Calendar.DAY_OF_MONTH ) > today.get( Calendar.DAY_OF_MONTH ) ) )
                age--;
        }

        return age;
    }

    /**
     * Returns "m" or "f" in either case, "o" for any other non-empty value, and "" when the
     * profile has no gender.
     */
    @Override
    public String getGender() {
        String genderFromProfile = mAppController.getAppSettings().getUserInfo().getGender();
        String gender = "";
        if( genderFromProfile != null && !genderFromProfile.isEmpty() ) {
            switch( genderFromProfile ) {
                case "m":
                case "M":
                case "f":
                case "F":
                    gender = genderFromProfile.toLowerCase();
                    break;
                default:
                    gender = "o";
            }
        }
        return gender;
    }

    @Override
    public String getLocation() {
        String location = mAppController.getAppSettings().getLocation();
        if( location == null ) location = "";
        return location;
    }

    private AlertDialog openMatchesDialog;
	
	/**
	 * Re-checks a poll stored for the current channel. The stored JSON must hold data.skey. A
	 * missing data.ts becomes 0, which shows the message without a date.
	 */
	private void verifyPendingMatches() {
		final String sPoll = MyDatabaseHelper.getInstance().getChannelPoll( mAppController.getChannel() );
		if( sPoll == null || sPoll.isEmpty() ) return;
		try {
			Logger.log( "POLLLOG" , "DB.getChannelPoll: " + sPoll );
		} catch( Exception e ) {}
		try {
			JSONObject data = new JSONObject( sPoll ).getJSONObject( "data" );
			final String skey = data.getString( "skey" );
			final long ts = data.optLong( "ts" , 0l );
			getMatches( skey, ts );
		} catch( Exception e ) { e.printStackTrace(); }
	}
	
	private void getMatches( final String skey , final long ts ) throws Exception {
        // The callback may run off the UI thread, so the dialog work below is posted with
        // runOnUiThread.
        mAppController.getPollServicesController().getMatches( skey , new ResponseListener() {
            @Override
            public void onSuccess( Object response , NotificationParams.NotificationType notificationType ) throws JSONException {
                try {
                    Logger.log( "POLLLOG" , response.toString() );
                } catch( Exception e ) {}
                JSONObject json = ( ( JSONObject ) response ).getJSONObject( "body" );
                JSONObject data = json.getJSONObject( "data" );
                // For an expired poll, the stored poll is cleared so it is not checked again, and
                // the expired notice is shown instead of matches.
                if( data.optLong( "expired_at", 0 ) != 0 ) {
                    MyDatabaseHelper.getInstance().setChannelPoll( mAppController.getChannel() , 0 , "" );
					showExpiredMatch();
                    return;
                }
                JSONArray matches = data.optJSONArray( "matches" );
                JSONArray dislikes = data.optJSONArray( "dislikes" );
                JSONArray likes = data.optJSONArray( "likes" );
                // Matches that were already liked or disliked are not pending
                List<String> lMatches = new ArrayList<>();
                if( matches != null )
                    for( int i = 0 ; i < matches.length() ; i++ ) {
                        JSONObject oMatch = matches.getJSONObject( i );
						String nick = oMatch.getString( "nick" );
						// The avatar cache for each matched nick is invalidated so that fresh
						// avatars are loaded.
						AppController.invalidateUserAvatarCache( nick );
                        lMatches.add( nick );
                    }
                if( dislikes != null )
					for( int i = 0 ; i < dislikes.length() ; i++ ) {
						// List.remove drops only the first equal entry. A nick listed twice in
						// matches stays pending after one like or dislike.
						lMatches.remove(dislikes.getString(i));
					}
				if( likes != null )
					for( int i = 0 ; i < likes.length() ; i++ ) {
						lMatches.remove( likes.getString( i ) );
					}
                if( lMatches.size() > 0 ) {
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
							createMatchMessage( skey, ts, true );
                        }
                    } );
                } else {
					// With nothing pending, the stored poll is cleared so verifyPendingMatches
					// does not prompt again.
					MyDatabaseHelper.getInstance().setChannelPoll( mAppController.getChannel() , 0 , "" );
					runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
							createMatchMessage( skey, ts, false );
                        }
                    } );
				}
            }

            @Override
            public void onError( @Nullable ResponseError error , @Nullable Object details , NotificationParams.NotificationType notificationType ) {
                try {
                    Logger.log( "POLLLOG" , details.toString() );
                } catch( Exception e ) {}
            }
        } );
    }
	
	@Override
    public void createMatchMessage( final String skey , final long ts , final boolean hasMatches) {
        if( isFinishing() ) return;
        runOnUiThread( new Runnable() {
            public void run() {
                if( isFinishing() ) return;
				// The previous matches dialog is dismissed so that only one is shown.
				if( openMatchesDialog != null ) {
					try {
						openMatchesDialog.dismiss();
					} catch( Exception e ) {}
				}
                AlertDialog.Builder builder = new AlertDialog.Builder( MyVideoActivity.this , R.style.DialogTransparent );
                View v = getLayoutInflater().inflate( R.layout.fragment_poll_open_matches , null );
                final Button btClose = (Button) v.findViewById( R.id.btn_close );
                final Button btOpenMatches = (Button) v.findViewById( R.id.btn_open_matches );
				final TextView tvMessage = (TextView) v.findViewById( R.id.message );
				if( !hasMatches ) {
					tvMessage.setText( getString( R.string.poll_open_empty_matches_dialog_message ) );
					btOpenMatches.setVisibility( View.GONE );
				} else if( ts != 0 ) {
					// This string resource must contain one %s placeholder, which receives the
					// date and time joined by a space.
					String formattedMsg = getString( R.string.poll_open_matches_dialog_message_with_date );
					DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM , Locale.getDefault() );
					String sDate = dateFormat.format( ts );
					// This is the 12-hour pattern, for example "09:05 PM". When the device uses a
					// 24-hour clock, the same time shows as "21:05".
					String sHoursFormat = "hh:mm a";
					if( android.text.format.DateFormat.is24HourFormat( MyVideoActivity.this ) ) {
						sHoursFormat = "HH:mm";
						// On API level 17 and below, the kk pattern is used for the 24-hour clock
						// instead of HH.
						if( Build.VERSION.SDK_INT <= 17 )
							sHoursFormat = "kk:mm";
					}
					String sTime = android.text.format.DateFormat.format( sHoursFormat , ts ).toString();
					String sResult = sDate.concat( " " ).concat( sTime );
					tvMessage.setText( String.format( formattedMsg , sResult ) );
				}
                builder.setView( v );
                builder.setCancelable( false );
                try {
                    openMatchesDialog = builder.show();
                    isDisplayingQuizView = true;
                    btClose.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
								setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
							openMatchesDialog.dismiss();
                        }
                    } );
                    btOpenMatches.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            isDisplayingQuizView = false;
                            if( !mAppController.getAppSettings().isTv() )
								setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
                            openMatchesDialog.dismiss();
							Intent intent = new Intent( MyVideoActivity.this , MatchesActivity.class );
                            // MatchesActivity receives the poll key, so it lists matches for this
                            // poll.
                            intent.putExtra( "EXTRA_SKEY" , skey );
                            startActivity( intent );
                        }
                    } );
                } catch( Exception e ) {}
                if( !mAppController.getAppSettings().isTv() )
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                if( chatFragment != null )
                    chatFragment.closeKeyboard();
                if( privateMessageFragment != null )
                    privateMessageFragment.closeKeyboard();
            }
        } );
    }
}
