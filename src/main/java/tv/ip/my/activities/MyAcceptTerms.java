/*
 * Asks the user to accept the terms of use and stores the accepted revision as a config value. The
 * revision and URL come either from the launching intent's "revision" and "url" extras or from a
 * getTerms request whose shared listener stores them; when both extras arrive, a dialog announcing
 * updated terms is shown and acceptance is reported back with RESULT_OK. Viewing the terms opens
 * MyViewTerms, and its RESULT_OK, like the agree button, runs agreeTerms. Back asks whether to
 * stay or quit with RESULT_QUIT_APP.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.ResponseError;
import tv.ip.my.controller.ResponseListener;
import tv.ip.my.database.MyDatabaseHelper;
import tv.ip.my.util.DialogInfo;
import tv.ip.my.util.Logger;
import tv.ip.my.util.NotificationParams;

/**
 * This activity request the user accept the terms of use of the app.
 */
public class MyAcceptTerms extends MyBaseActivity {

    // Keep the "urlTerms" and "newVersionTerms" values if exists.
    private String urlTerms;
    private String newVersionTerms;
    /**
     * Request code for MyViewTerms, matched in onActivityResult.
     */
    private final int ACCEPT_TERMS = 1;
    /**
     * Result sent to the caller when the user chooses to quit instead of accepting.
     */
    private final int RESULT_QUIT_APP = 999;
    private ResponseListener responseListener;
    /**
     * True only when both extras were supplied; it triggers the updated-terms dialog and makes
     * agreeTerms set RESULT_OK, otherwise the caller receives the default RESULT_CANCELED.
     */
    private boolean notifyParent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate, so the base class's onCreate already sees these values.
        mReconnectOnForeground = false;
        needRegisteredUser = false;

        super.onCreate(savedInstanceState);

        // Display this screen.
        setContentView(R.layout.activity_accept_terms);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            newVersionTerms = getIntent().getStringExtra("revision");
            urlTerms = getIntent().getStringExtra("url");
            if (newVersionTerms != null && urlTerms != null)
                notifyParent = true;
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AppController.getColor(this, R.color.mainColor));
        }

        findViewById(R.id.terms_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsView();
            }
        });

        findViewById(R.id.btn_terms_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeTerms();
            }
        });

        ImageView bottomScreenGradient = findViewById(R.id.bottom_screen_gradient);

        if (bottomScreenGradient != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bottomScreenGradient.setBackground(AppController.getGradient(this));
            } else {
                //noinspection deprecation
                bottomScreenGradient.setBackgroundDrawable(AppController.getGradient(this));
            }
        }

        // One listener serves every loadTerms call, including retries.
        responseListener = new ResponseListener() {
            @Override
            public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {

                JSONObject resultData = ((JSONObject) response).getJSONObject("body");

                // Each value is replaced only if the body carries it, so a reply without a
                // revision leaves newVersionTerms as it was.
                if (resultData.has("url"))
                    urlTerms = resultData.getString("url");

                if (resultData.has("revision"))
                    newVersionTerms = resultData.getString("revision");

                Logger.log("http", resultData.toString());

                MyAcceptTerms.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // UI work is skipped once the activity is finishing.
                        if (isFinishing())
                            return;

                        MyAcceptTerms.this.dismissDialogs();
                    }
                });
            }

            @Override
            public void onError(@Nullable ResponseError error, @Nullable Object data, NotificationParams.NotificationType notificationType) {

                MyAcceptTerms.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (isFinishing())
                            return;

                        MyAcceptTerms.this.dismissDialogs();

                        // On failure a no-connection alert appears; its Ok button calls loadTerms
                        // again, which closes the dialogs and shows the progress dialog anew.
                        MyAcceptTerms.this.mAlertDialog = new AlertDialog.Builder(MyAcceptTerms.this)
                                .setTitle("Sem conexão")
                                .setMessage("Verifique sua conexão com a internet e tente novamente.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MyAcceptTerms.this.loadTerms();
                                    }
                                })
                                .show();
                    }
                });
            }
        };

        // A request is made only when either value is missing, so a launch with both extras needs
        // no network call.
        if (urlTerms == null || newVersionTerms == null)
            loadTerms();

        if (notifyParent) {

            // Dismissing any earlier alert keeps a single alert on screen before mAlertDialog is
            // reassigned.
            if (mAlertDialog != null)
                mAlertDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage("Os termos uso foram atualizados. Para continuar utilizando o app  . . . .");

            // The dialog's only button opens the terms view.
            builder.setNegativeButton("Ver os termos", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // User wants to read the actual terms.
                    MyAcceptTerms.this.showTermsView();
                }
            });

            mAlertDialog = builder.show();
        }
    }

    private void loadTerms() {
        // Closing existing dialogs first keeps retries from stacking alerts.
        this.dismissDialogs();

        AppController.getInstance().getMyServicesController().getTerms(responseListener);

        // Display an alert for sending request.
        mProgressDialog = DialogInfo.getDialog(this, DialogInfo.DialogType.DIALOG_TYPE_MAS_REQUEST, 10000);
        DialogInfo.show(mProgressDialog, this);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves silently: the user must choose between staying and quitting.
        this.dismissDialogs();
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.need_accept_terms))
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ok only closes the alert, leaving the user on this screen.
                        MyAcceptTerms.this.mAlertDialog.cancel();
                    }
                })
                .setNegativeButton("Encerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyAcceptTerms.this.mAlertDialog.cancel();
                        Intent returnIntent = new Intent();
                        // Encerrar reports RESULT_QUIT_APP to the caller and closes this screen.
                        MyAcceptTerms.this.setResult(RESULT_QUIT_APP, returnIntent);
                        MyAcceptTerms.this.finish();
                    }
                })
                .create();

        mAlertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from MyViewTerms counts as agreement; any other result leaves the user
        // here.
        if (requestCode == ACCEPT_TERMS && resultCode == RESULT_OK)
            this.agreeTerms();
    }

    // Display the terms of use.
    private void showTermsView() {
        Intent activityIntent = new Intent(this, MyViewTerms.class);
        activityIntent.putExtra("url", urlTerms);
        startActivityForResult(activityIntent, ACCEPT_TERMS);
    }

    // User agreed the terms of use.
    private void agreeTerms() {

        // Agreement is stored only against a known revision; without one the terms are fetched
        // again and the user must agree once more after they load.
        if (newVersionTerms != null) {
            MyDatabaseHelper.getInstance().setConfigValue("accepted_terms_version", newVersionTerms);
            // Return to the activity from the parent.
            if (notifyParent)
                this.setResult(RESULT_OK, new Intent());

            this.finish();  // No need for this activity anymore.
        } else {
            this.loadTerms();
        }
    }
}
