package tv.ip.my.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.ip.my.R;

/**
 * Tells the user why the app asks for the phone state permission (the operator's sponsored
 * data). Closing it pops it from the back stack and tells the host, which then asks for the
 * permission.
 */
public class PhoneStatePermissionFragment extends Fragment {

    public interface PhoneStatePermissionListener {
        void onPhoneStatePermissionFragmentClose();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_state_permission, container, false);
        view.findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    private void close() {
        getFragmentManager().popBackStack();
        if (getActivity() instanceof PhoneStatePermissionListener)
            ((PhoneStatePermissionListener) getActivity()).onPhoneStatePermissionFragmentClose();
    }
}
