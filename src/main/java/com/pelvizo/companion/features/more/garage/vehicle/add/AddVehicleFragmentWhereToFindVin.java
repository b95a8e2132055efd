/*
 * Shows a static page explaining where a VIN can be found. Once the view exists, it sets the
 * toolbar title and heading and shows a white close icon on the right; tapping it calls goBack on
 * the host callback, returning to the previous screen.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;

public class AddVehicleFragmentWhereToFindVin extends PelvizoFragment
{
    private View mRoot;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRoot = inflater.inflate(R.layout.fragment_garage_where_to_find_vin, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.AddVehicle_FindVin_Header_Title), getString(R.string.AddVehicle_FindVin_Header_Title_Heading), true);
        // The close icon carries its accessibility label from the accessibility_close string.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.accessibility_close), ContextCompat.getDrawable(getActivity(), R.drawable.icon_close_white), new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {

                pelvizoFragmentCallback.goBack();
            }
        });

    }

}
