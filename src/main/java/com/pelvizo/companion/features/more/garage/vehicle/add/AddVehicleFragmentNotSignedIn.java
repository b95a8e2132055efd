/*
 * Tells a signed-out user that the garage needs an account, using optional title and body text
 * passed in the fragment arguments under TITLE_KEY and BODY_KEY. The sign-in button, labelled with
 * a fixed string, sends the user to the landing screen through NavigationUtil.signOutToLanding.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class AddVehicleFragmentNotSignedIn extends PelvizoFragment
{
    /**
     * Callers put these keys in the arguments bundle; each one is applied only when present,
     * otherwise the layout's own text stays.
     */
    public static final String TITLE_KEY = "not_signed_in_title_key";
    public static final String BODY_KEY = "not_signed_in_body_key";

    private View mRoot;
    private CallToActionButton signInButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRoot = inflater.inflate(R.layout.fragment_garage_not_signedin, container, false);

        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        signInButton = (CallToActionButton)mRoot.findViewById(R.id.garage_sign_in);
        signInButton.setButtonText("SIGN IN / REGISTER");
        signInButton.setOnClickListener(signInListener);

        Bundle b = getArguments();
        CustomFontTextView title = (CustomFontTextView)mRoot.findViewById(R.id.garage_not_signed_in_title);
        CustomFontTextView body = (CustomFontTextView)mRoot.findViewById(R.id.garage_not_signed_in_body);

        // With no arguments, both views keep their layout text; a view missing from the layout is
        // skipped rather than dereferenced.
        if(b != null)
        {
            if(b.containsKey(TITLE_KEY) && title != null)
            {
                title.setText(b.getString(TITLE_KEY));
            }

            if(b.containsKey(BODY_KEY) && body != null)
            {
                body.setText(b.getString(BODY_KEY));
            }
        }
    }

    private View.OnClickListener signInListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The sign-in route goes through signOutToLanding rather than opening a sign-in screen
            // directly.
            NavigationUtil.signOutToLanding(getActivity());
        }
    };


}
