/*
 * Lets the user finish a year-make-model vehicle selection by choosing a transmission, an engine
 * and a drive train, each fetched from the OSS client with the earlier choices as filters.
 * onViewCreated starts a chain: the transmission reply leads to the engine request, and the engine
 * reply leads to the drive train request. At each step, a reply with several entries makes the
 * matching add link visible and fills a list for a picker dialog, and the user's pick continues
 * the chain. A single entry is taken directly and the chain moves on, while an empty reply stops
 * it. When the host already holds stored values, they are shown first and the automatic pickers
 * are skipped, though the engine and drive train pickers still open once the user has picked on
 * this screen. The select button checks all three values, writes them back to the host and asks
 * the callback to open the next screen.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.Cylinder;
import com.obdaren.fcaclient.data.oss.Drives;
import com.obdaren.fcaclient.data.oss.EngineResponseModel;
import com.obdaren.fcaclient.data.oss.TrainResponseModel;
import com.obdaren.fcaclient.data.oss.Transmission;
import com.obdaren.fcaclient.data.oss.TransmissionResponseModel;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uses pelvizoFragmentCallback, mOssHostInterface and activity, which it inherits, and acts as its
 * own click listener for the year-make-model edit link, the three add links and the select button.
 */
public class OssTransDriveEngineFragment extends OssMainFragment implements View.OnClickListener {
    private CustomFontTextView mYMMEdit;
    private CustomFontTextView mYMM;
    private CustomFontTextView mTransmissionAdd;
    private CustomFontTextView mTxvTransmission;
    private CustomFontTextView mEngineAdd;
    private CustomFontTextView mTxvEngine;
    private CustomFontTextView mDriveTrainAdd;
    private CustomFontTextView mTxvDriveTrain;
    private LinearLayout mLlErrorContainer;
    private CustomFontTextView mTxvErrorMessage;
    private CallToActionButton mBtnSelectVehicle;
    private PelvizoApp pelvizoApp;
    private FCAOSSClient mFCAOSSClient;
    /**
     * Created on the first reply with more than one transmission and refilled in place on each
     * such reply; position i holds the entry the picker shows at index i, so the dialog's which
     * value indexes straight into it.
     */
    private List<String> mTransmissionList;
    /**
     * Engine counterpart of mTransmissionList, filled only by multi-entry engine replies.
     */
    private List<String> mEngineList;
    /**
     * Drive train counterpart of mTransmissionList, filled only by multi-entry drive train
     * replies.
     */
    private List<String> mDriveTrainList;
    /**
     * Current selections, set from the host when editing, from a single-entry reply's name, or
     * from a picker; later requests send them as filters and the select button validates them.
     */
    private String mTransmission;
    private String mEngine;
    private String mDriveTrain;
    /**
     * Set to true after a transmission or engine is picked and never cleared in this class, so for
     * the rest of this instance, multi-entry engine and drive train replies open their pickers
     * even when editing.
     */
    private boolean mChoicePicked;
    /**
     * Taken in onCreate from the activity's tab list at index 6; that entry must implement
     * Callback, or the cast throws ClassCastException.
     */
    Callback mCallback;
    /**
     * Holds only the most recently shown picker; the three selection listeners and
     * dismissDialogListener all dismiss whichever dialog this field points to at that moment.
     */
    private AlertDialog alertDialog;

    /**
     * Gives a fresh instance with no arguments; its selections come from the host interface once
     * the view is created.
     */
    @NonNull
    @Override
    protected OssTransDriveEngineFragment newInstance() {
        return new OssTransDriveEngineFragment();
    }

    /**
     * Called only after the select button has confirmed that transmission, engine and drive train
     * are all non-empty.
     */
    public interface Callback {
        void openVehicleContactInfoFragmentViaYMM();
    }

    /**
     * Fetches the app and OSS client singletons here, so they exist before onViewCreated starts
     * the request chain.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        mFCAOSSClient = FCAOSSClient.getInstance();
        mCallback = (Callback) activity.getTabs().get(6);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_trans_drive_engine, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.showToolbarBackButton(Boolean.FALSE, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.select_vehicle), getString(R.string.select_vehicle_heading), Boolean.TRUE);
        // The close icon sets the host's edit flag to FALSE before going back; only the select
        // button sets it to TRUE.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(Boolean.TRUE, Boolean.TRUE, getString(R.string.accessibility_close), getContext().getResources().getDrawable(R.drawable.icon_close_white), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOssHostInterface.isEditTransmissionEngineDriveTrainData(Boolean.FALSE);
                pelvizoFragmentCallback.goBack();
            }
        });

        mYMMEdit = view.findViewById(R.id.txv_frg_oss_trans_drive_engine_ymm_edit);
        // Underlines the label's whole existing text, from index 0 to its length, so it reads as a
        // link; the three add links below repeat the same pattern.
        SpannableString spannableString = new SpannableString(mYMMEdit.getText().toString());
        spannableString.setSpan(new UnderlineSpan(), 0, mYMMEdit.getText().toString().length(), 0);
        mYMMEdit.setText(spannableString);

        mYMM = view.findViewById(R.id.txv_frg_oss_trans_drive_engine_ymm);
        // Joins year, manufacturer and model with single spaces; for example, year 2019, maker A
        // and model B give "2019 A B".
        mYMM.setText(String.format("%s %s %s", mOssHostInterface.getYMMYear(), mOssHostInterface.getYMMManufacturer(), mOssHostInterface.getYMMModel()));

        mTransmissionAdd = view.findViewById(R.id.txv_frg_oss_trans_drive_engine_trans_add);
        spannableString = new SpannableString(mTransmissionAdd.getText().toString());
        spannableString.setSpan(new UnderlineSpan(), 0, mTransmissionAdd.getText().toString().length(), 0);
        mTransmissionAdd.setText(spannableString);

        mTxvTransmission = view.findViewById(R.id.txv_frg_oss_trans_drive_engine_transmission);

        mEngineAdd = view.findViewById(R.id.txv_frg_oss_trans_drive_engine_engine_add);
        spannableString = new SpannableString(mEngineAdd.getText().toString());
        spannableString.setSpan(new UnderlineSpan(), 0, mEngineAdd.getText().toString().length(), 0);
        mEngineAdd.setText(spannableString);

        mTxvEngine = view.findViewById(R.id.txv_frg_oss_trans_drive_engine_engine);

        mDriveTrainAdd = view.findViewById(R.id.txv_frg_oss_trans_drive_engine_drive_add);
        spannableString = new SpannableString(mDriveTrainAdd.getText().toString());
        spannableString.setSpan(new UnderlineSpan(), 0, mDriveTrainAdd.getText().toString().length(), 0);
        mDriveTrainAdd.setText(spannableString);

        mTxvDriveTrain = view.findViewById(R.id.txv_frg_oss_trans_drive_engine_drive);

        mLlErrorContainer = view.findViewById(R.id.ll_frg_oss_trans_drive_engine_container);
        mTxvErrorMessage = view.findViewById(R.id.txv_frg_oss_trans_drive_engine_error_message);

        mBtnSelectVehicle = view.findViewById(R.id.btn_frg_oss_trans_drive_engine_select_vehicle);
        mBtnSelectVehicle.setPageName(getString(R.string.select_vehicle));

        mYMMEdit.setOnClickListener(this);
        mTransmissionAdd.setOnClickListener(this);
        mEngineAdd.setOnClickListener(this);
        mDriveTrainAdd.setOnClickListener(this);
        mBtnSelectVehicle.setOnClickListener(this);

        // When editing, the stored values are shown before any reply arrives; a later single-entry
        // reply still overwrites the matching field with its own name.
        if (mOssHostInterface.isTransmissionEngineDriveTrainDataSet()) {
            mTransmission = mOssHostInterface.getTransmission();
            mTxvTransmission.setText(mTransmission);
            mEngine = mOssHostInterface.getEngine();
            mTxvEngine.setText(mEngine);
            mDriveTrain = mOssHostInterface.getDriveTrain();
            mTxvDriveTrain.setText(mDriveTrain);
        }

        // Starts the chain in both the new and the edit case; the replies decide whether pickers
        // open.
        getTransmission();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txv_frg_oss_trans_drive_engine_ymm_edit) {
            // The edit link only navigates back and changes neither the stored values nor the edit
            // flag.
            pelvizoFragmentCallback.goBack();
        } else if (id == R.id.txv_frg_oss_trans_drive_engine_trans_add) {
            showTransmissionDialog();
        } else if (id == R.id.txv_frg_oss_trans_drive_engine_engine_add) {
            showEngineDialog();
        } else if (id == R.id.txv_frg_oss_trans_drive_engine_drive_add) {
            showDriveTrainDialog();
        } else if (id == R.id.btn_frg_oss_trans_drive_engine_select_vehicle) {
            // Checks transmission, then engine, then drive train, and reports only the first one
            // missing; for example, with a transmission set and an empty engine, the engine
            // message shows and the drive train is not checked. A value counts as missing when it
            // is null or empty.
            if (mTransmission != null && !TextUtils.isEmpty(mTransmission)) {
                if (mEngine != null && !TextUtils.isEmpty(mEngine)) {
                    if (mDriveTrain != null && !TextUtils.isEmpty(mDriveTrain)) {
                        // Values are written to the host before the edit flag is set and the
                        // callback runs, so they are already in place when the next screen opens.
                        mOssHostInterface.setTransmissionEngineDriveTrain(mTransmission, mEngine, mDriveTrain);
                        mOssHostInterface.isEditTransmissionEngineDriveTrainData(Boolean.TRUE);
                        mCallback.openVehicleContactInfoFragmentViaYMM();
                    } else {
                        // The error container is made visible here and is never hidden again by
                        // this class; a later failed check only replaces the message text.
                        mLlErrorContainer.setVisibility(View.VISIBLE);
                        mTxvErrorMessage.setText(getString(R.string.AddVehicle_YMM_Drive_Train));
                    }
                } else {
                    mLlErrorContainer.setVisibility(View.VISIBLE);
                    mTxvErrorMessage.setText(getString(R.string.AddVehicle_YMM_Engine));
                }
            } else {
                mLlErrorContainer.setVisibility(View.VISIBLE);
                mTxvErrorMessage.setText(getString(R.string.AddVehicle_YMM_Transmission));
            }
        }
    }

    @Override
    public void onStop() {
        // Cancels outstanding OSS requests made with this context before handing off to
        // super.onStop.
        mFCAOSSClient.cancelAllRequests(getContext());
        super.onStop();
    }

    /**
     * First link of the chain: asks for transmissions by environment, dealer id, pilot flag,
     * manufacturer id, year and model; only its success callback continues to the engine request.
     */
    private void getTransmission() {
        mFCAOSSClient.getYMMTransmission(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(),
                mOssHostInterface.getManufacturerId(), Integer.valueOf(mOssHostInterface.getYMMYear()),
                mOssHostInterface.getYMMModel(), new FCAAsyncCallback<TransmissionResponseModel, FCAClientException>() {

                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(TransmissionResponseModel result) {
                        // With several transmissions, the list is filled and the add link shown; a
                        // new selection opens the picker and waits for a pick, while editing keeps
                        // the stored transmission and requests engines at once.
                        if (result.transmissions.size() > 1) {
                            if (mTransmissionList == null) {
                                mTransmissionList = new ArrayList<>();
                            }
                            mTransmissionAdd.setVisibility(View.VISIBLE);
                            getTransmissionList(result);
                            if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet()) {
                                showTransmissionDialog();
                            } else {
                                getEngine();
                            }
                        } else if (!result.transmissions.isEmpty()) {
                            mTransmission = result.transmissions.get(0).name;
                            mTxvTransmission.setText(result.transmissions.get(0).name);
                            mTransmissionAdd.setVisibility(View.GONE);
                            getEngine();
                        }
                        // The progress overlay is hidden here, in failure and in complete, so it
                        // is hidden whichever of these callbacks the client calls.
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Rebuilds the shared list in place from each entry's id, uppercased, in reply order, so
     * picker index i maps to entry i; for example, ids "a" and "b" become ["A", "B"].
     * mTransmissionList must already exist, which the success callback ensures before calling
     * this.
     */
    private void getTransmissionList(@NonNull TransmissionResponseModel result) {
        List<String> transmissionList = new ArrayList<>();
        if (result != null) {
            for (Transmission transmission : result.transmissions) {
                transmissionList.add(transmission.id.toUpperCase());
            }
        }
        mTransmissionList.clear();
        mTransmissionList.addAll(transmissionList);
    }

    /**
     * Opens the picker with a cancel button that only dismisses it; cancelling leaves the chain
     * stopped at this step until the add link is tapped again. mTransmissionList must have been
     * created by a multi-entry reply first.
     */
    private void showTransmissionDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_years_selector, null);
        Button btnDismiss = view.findViewById(R.id.dialog_frag_dismiss_btn);
        btnDismiss.setOnClickListener(dismissDialogListener);
        Object[] objectsList = mTransmissionList.toArray();
        // Turns the Object[] from toArray into a String[] of the same length and order, the array
        // type the dialog helper takes.
        String[] transmissionList = Arrays.copyOf(objectsList, objectsList.length, String[].class);
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.AddVehicle_YMM_Transmission, transmissionList, R.string.App_Button_Cancel, transmissionListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Stores and shows the chosen transmission, sets mChoicePicked so the following engine and
     * drive train pickers open even when editing, and requests engines for it; the earlier engine
     * and drive train stay in their fields until a later reply or pick replaces them.
     */
    private DialogInterface.OnClickListener transmissionListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mTxvTransmission.setText(mTransmissionList.get(which));
            alertDialog.dismiss();
            mTransmission = mTransmissionList.get(which);
            mChoicePicked = true;
            getEngine();
        }
    };

    /**
     * Second link: the same query as getTransmission plus the current transmission as a filter; it
     * runs after a transmission is picked, taken from a single-entry reply, or kept while editing.
     */
    private void getEngine() {
        mFCAOSSClient.getYMMEngine(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(),
                mOssHostInterface.getManufacturerId(), Integer.valueOf(mOssHostInterface.getYMMYear()),
                mOssHostInterface.getYMMModel(), mTransmission, new FCAAsyncCallback<EngineResponseModel, FCAClientException>() {

                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(EngineResponseModel result) {
                        // Same branching as the transmission reply, except that mChoicePicked is
                        // added to the condition for opening the picker.
                        if (result.cylinders.size() > 1) {
                            if (mEngineList == null) {
                                mEngineList = new ArrayList<>();
                            }
                            mEngineAdd.setVisibility(View.VISIBLE);
                            getEngineList(result);
                            // When editing, the picker is skipped unless a transmission was just
                            // picked, and the stored engine goes straight into the drive train lookup.
                            if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet() || mChoicePicked) {
                                showEngineDialog();
                            } else {
                                getDriveTrain();
                            }
                        } else if (!result.cylinders.isEmpty()) {
                            mEngine = result.cylinders.get(0).name;
                            mTxvEngine.setText(result.cylinders.get(0).name);
                            mEngineAdd.setVisibility(View.GONE);
                            getDriveTrain();
                        }
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Same in-place rebuild as getTransmissionList, from the uppercased cylinder ids kept in reply
     * order; mEngineList must already exist.
     */
    private void getEngineList(@NonNull EngineResponseModel result) {
        List<String> engineList = new ArrayList<>();
        if (result != null) {
            for (Cylinder cylinder : result.cylinders) {
                engineList.add(cylinder.id.toUpperCase());
            }
        }
        mEngineList.clear();
        mEngineList.addAll(engineList);
    }

    /**
     * Same dialog as the transmission picker, with the engine list and title; needs mEngineList
     * created by a multi-entry engine reply.
     */
    private void showEngineDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_years_selector, null);
        Button btnDismiss = view.findViewById(R.id.dialog_frag_dismiss_btn);
        btnDismiss.setOnClickListener(dismissDialogListener);
        Object[] objectsList = mEngineList.toArray();
        String[] engineList = Arrays.copyOf(objectsList, objectsList.length, String[].class);
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.AddVehicle_YMM_Engine, engineList, R.string.App_Button_Cancel, engineListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Stores and shows the chosen engine, sets mChoicePicked, and requests drive trains for the
     * current transmission and this engine.
     */
    private DialogInterface.OnClickListener engineListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mTxvEngine.setText(mEngineList.get(which));
            alertDialog.dismiss();
            mEngine = mEngineList.get(which);
            mChoicePicked = true;
            getDriveTrain();
        }
    };

    /**
     * Last link: the query adds both transmission and engine as filters, and its reply starts no
     * further request.
     */
    private void getDriveTrain() {
        mFCAOSSClient.getYMMTrain(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(),
                mOssHostInterface.getManufacturerId(), Integer.valueOf(mOssHostInterface.getYMMYear()),
                mOssHostInterface.getYMMModel(), mTransmission, mEngine, new FCAAsyncCallback<TrainResponseModel, FCAClientException>() {

                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(TrainResponseModel result) {
                        // With several drive trains, the list is filled and the add link shown;
                        // the picker opens for a new selection or after a pick on this screen.
                        if (result.drives.size() > 1) {
                            if (mDriveTrainList == null) {
                                mDriveTrainList = new ArrayList<>();
                            }
                            mDriveTrainAdd.setVisibility(View.VISIBLE);
                            getDriveTrainList(result);
                            // When editing, the stored drive train set in onViewCreated is kept
                            // and no picker opens, unless a transmission or engine was just picked.
                            if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet() || mChoicePicked) {
                                showDriveTrainDialog();
                            }
                        } else if (!result.drives.isEmpty()) {
                            mDriveTrain = result.drives.get(0).name;
                            mTxvDriveTrain.setText(result.drives.get(0).name);
                            mDriveTrainAdd.setVisibility(View.GONE);
                        }
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Same in-place rebuild from the uppercased drive ids, in reply order; mDriveTrainList must
     * already exist.
     */
    private void getDriveTrainList(@NonNull TrainResponseModel result) {
        List<String> driveTrainList = new ArrayList<>();
        if (result != null) {
            for (Drives drives : result.drives) {
                driveTrainList.add(drives.id.toUpperCase());
            }
        }
        mDriveTrainList.clear();
        mDriveTrainList.addAll(driveTrainList);
    }

    /**
     * Same dialog as the other pickers, with the drive train list and title; needs mDriveTrainList
     * created by a multi-entry drive train reply.
     */
    private void showDriveTrainDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_years_selector, null);
        Button btnDismiss = view.findViewById(R.id.dialog_frag_dismiss_btn);
        btnDismiss.setOnClickListener(dismissDialogListener);
        Object[] objectsList = mDriveTrainList.toArray();
        String[] driveTrainList = Arrays.copyOf(objectsList, objectsList.length, String[].class);
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.AddVehicle_YMM_Drive_Train, driveTrainList, R.string.App_Button_Cancel, driveTrainListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Stores and shows the chosen drive train; as the last step it sets no flag and starts no
     * request, so the selection is confirmed only through the select button.
     */
    private DialogInterface.OnClickListener driveTrainListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mTxvDriveTrain.setText(mDriveTrainList.get(which));
            alertDialog.dismiss();
            mDriveTrain = mDriveTrainList.get(which);
        }
    };

    /**
     * Dismisses whichever dialog alertDialog currently holds; it is set on the dismiss button in
     * each inflated selector layout.
     */
    private View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            alertDialog.dismiss();
        }
    };
}
