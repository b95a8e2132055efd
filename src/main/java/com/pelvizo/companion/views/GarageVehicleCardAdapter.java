package com.pelvizo.companion.views;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.components.GarageVehicleCardFragment;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Pages of GarageVehicleCardFragment, one per vehicle in the current user's garage, and the
 * vehicle selected among them. Host 1 (FoundVehiclesActivity) starts with no selection; any other
 * host starts on the user's current vehicle. A tapped card is reported to the adapter first, which
 * moves the selection, and then to the host's callback.
 */
public class GarageVehicleCardAdapter extends FragmentStatePagerAdapter
        implements GarageVehicleCardFragment.Callback, GarageVehicleCardFragment.SelectedTracker {

    private final GarageVehicleCardFragment.Callback hostCallback;
    private final int host;
    private final ArrayList<String> vins = new ArrayList<>();
    private final ArrayList<GarageVehicleCardFragment> cards = new ArrayList<>();
    private final Set<GarageVehicleCardFragment> wiredCards = new HashSet<>();
    private String selectedVin;

    public GarageVehicleCardAdapter(FragmentManager fm, GarageVehicleCardFragment.Callback callback, int host) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.hostCallback = callback;
        this.host = host;

        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        if (user != null && user.getGarage() != null) {
            vins.addAll(user.<VehicleManagerInterface>getGarage().keySet());
            VehicleManagerInterface current = user.getCurrentVehicle();
            if (host != 1 && current != null && vins.contains(current.getVIN())) {
                selectedVin = current.getVIN();
            }
        }
        for (int i = 0; i < vins.size(); i++) {
            cards.add(null);
        }
        // Cards that the fragment manager restored after the activity was made again make their
        // views before the pager asks for them, so they are wired now.
        for (Fragment restored : fm.getFragments()) {
            if (restored instanceof GarageVehicleCardFragment) {
                wire((GarageVehicleCardFragment) restored);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        GarageVehicleCardFragment card = new GarageVehicleCardFragment();
        Bundle arguments = new Bundle();
        arguments.putString("vin", vins.get(position));
        arguments.putInt("host", host);
        card.setArguments(arguments);
        return card;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GarageVehicleCardFragment card = (GarageVehicleCardFragment) super.instantiateItem(container, position);
        // A card restored by the fragment manager did not pass through getItem, so cards are
        // wired here, once each.
        wire(card);
        cards.set(position, card);
        return card;
    }

    private void wire(GarageVehicleCardFragment card) {
        if (wiredCards.add(card)) {
            card.addSelectedTracker(this);
            card.addCallback(this);
            if (hostCallback != null) {
                card.addCallback(hostCallback);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        cards.set(position, null);
        wiredCards.remove(object);
    }

    @Override
    public int getCount() {
        return vins.size();
    }

    /**
     * The page of the selected vehicle, or -1 when none is selected.
     */
    public int getCurrentlySelectedPosition() {
        return selectedVin == null ? -1 : vins.indexOf(selectedVin);
    }

    public String getCurrentlySelectedVIN() {
        return selectedVin;
    }

    // region GarageVehicleCardFragment.SelectedTracker

    @Override
    public boolean isSelectedVehicle(String vin) {
        return vin != null && vin.equals(selectedVin);
    }

    // endregion

    // region GarageVehicleCardFragment.Callback

    /**
     * Moves the selection to the vehicle: the previously selected card folds its strip away and
     * the new one shows it.
     */
    @Override
    public void selectVehicle(String vin) {
        if (vin == null || vin.equals(selectedVin) || !vins.contains(vin)) {
            return;
        }
        GarageVehicleCardFragment oldCard = selectedVin == null ? null : cards.get(vins.indexOf(selectedVin));
        GarageVehicleCardFragment newCard = cards.get(vins.indexOf(vin));
        selectedVin = vin;
        if (oldCard != null) {
            oldCard.toggleSelected();
        }
        if (newCard != null) {
            newCard.toggleSelected();
        }
    }

    @Override
    public void editVehicle(String vin) {
        // Editing is the host's business.
    }

    // endregion
}
