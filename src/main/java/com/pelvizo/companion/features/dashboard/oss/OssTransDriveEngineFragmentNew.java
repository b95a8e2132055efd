/*
 * Lets the user pick a transmission, an engine and a drive train for the vehicle whose year,
 * manufacturer and model the hosting activity already holds. Three client requests run in a chain:
 * the transmission result leads to an engine request that sends the chosen transmission, and the
 * engine result leads to a drive-train request that sends both. At each step, more than one option
 * fills a picker list, exactly one option is filled in automatically, and an empty result ends the
 * chain. The choices are kept in fields until the submit button checks all three, writes them back
 * to the host and asks the Callback to open the next screen. The host must be YourDealerActivity,
 * and pending requests are cancelled in onStop.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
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
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One onClick serves the edit link, the three add links and the submit button, and tells them
 * apart by view id.
 */
public class OssTransDriveEngineFragmentNew extends PelvizoFragment implements View.OnClickListener {

    /**
     * Tappable links whose text is underlined in onViewCreated; each add link reopens its picker,
     * and the transmission link is hidden when only one transmission exists.
     */
    private CustomFontTextView mYMMEdit;
    private CustomFontTextView mTransmissionAdd;
    private CustomFontTextView mEngineAdd;
    private CustomFontTextView mDriveTrainAdd;

    private LinearLayout mLlErrorContainer;
    private CustomFontTextView mTxvErrorMessage;

    /**
     * Value labels; mYMM shows the host's year, manufacturer and model, and the other three show
     * the current or restored choice.
     */
    private CustomFontTextView mYMM;
    private CustomFontTextView mTxvTransmission;
    private CustomFontTextView mTxvEngine;
    private CustomFontTextView mTxvDriveTrain;

    private CallToActionButton mBtnSelectVehicle;

    /**
     * Set in onAttach from the host activity, and used both as the data source for request
     * parameters and as the place the final choices are written to.
     */
    protected OSSHostInterface mOssHostInterface;
    private FCAOSSClient mFCAOSSClient;
    private PelvizoApp pelvizoApp;
    private YourDealerActivity activity;
    /**
     * Upper-cased ids shown in the pickers, created on the first response with more than one entry
     * and then cleared and refilled on each later one.
     */
    private List<String> mTransmissionList;
    private List<String> mEngineList;
    private List<String> mDriveTrainList;

    /**
     * Current choices, which can come from the host's saved data, from the name of a sole response
     * entry or from a picker entry.
     */
    private String mTransmission;
    private String mEngine;
    private String mDriveTrain;
    /**
     * Set true by any transmission or engine pick, including the cancel button, and never set
     * false here, so after the first pick the later pickers always open even when saved data
     * exists.
     */
    private boolean mChoicePicked;

    /**
     * Holds the most recently shown picker, so the list listeners and dismissDialogListener close
     * that latest dialog.
     */
    private AlertDialog alertDialog;
    /**
     * Receives the request to open the next screen once all three choices are set.
     */
    Callback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = ((YourDealerActivity) context);
            this.mOssHostInterface = activity;
        } catch (Exception exception) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so activity is already set when mCallback is assigned
        // below.
        pelvizoApp = PelvizoApp.getInstance();
        mFCAOSSClient = FCAOSSClient.getInstance();
        // The host YourDealerActivity implements Callback through OssManager.
        mCallback = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_oss_trans_drive_engine, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.select_vehicle), getString(R.string.select_vehicle_heading), true);

        // The close button clears the host's edit flag before going back, the opposite of what a
        // successful submit does.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true,
                getString(R.string.accessibility_close), getContext().getResources().getDrawable(R.drawable.icon_close_white), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOssHostInterface.isEditTransmissionEngineDriveTrainData(false);
                        pelvizoFragmentCallback.goBack();
                    }
                });

        mYMMEdit = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_trans_drive_engine_ymm_edit);
        // The span covers the whole current text, from 0 to its length, so the link text is fully
        // underlined; the same step repeats for each add link.
        SpannableString ymmEditText = new SpannableString(mYMMEdit.getText().toString());
        ymmEditText.setSpan(new UnderlineSpan(), 0, mYMMEdit.getText().toString().length(), 0);
        mYMMEdit.setText(ymmEditText);

        mYMM = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_trans_drive_engine_ymm);
        // The three host values are joined with single spaces in year, manufacturer, model order.
        mYMM.setText(String.format("%s %s %s", mOssHostInterface.getYMMYear(), mOssHostInterface.getYMMManufacturer(), mOssHostInterface.getYMMModel()));

        mTransmissionAdd = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_trans_drive_engine_trans_add);
        SpannableString mTransmissionAddText = new SpannableString(mTransmissionAdd.getText().toString());
        mTransmissionAddText.setSpan(new UnderlineSpan(), 0, mTransmissionAdd.getText().toString().length(), 0);
        mTransmissionAdd.setText(mTransmissionAddText);

        mTxvTransmission = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_trans_drive_engine_transmission);

        mEngineAdd = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_trans_drive_engine_engine_add);
        SpannableString mEngineText = new SpannableString(mEngineAdd.getText().toString());
        mEngineText.setSpan(new UnderlineSpan(), 0, mEngineAdd.getText().toString().length(), 0);
        mEngineAdd.setText(mEngineText);

        mTxvEngine = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_trans_drive_engine_engine);

        mDriveTrainAdd = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_trans_drive_engine_drive_add);
        SpannableString mDriveTrainText = new SpannableString(mDriveTrainAdd.getText().toString());
        mDriveTrainText.setSpan(new UnderlineSpan(), 0, mDriveTrainAdd.getText().toString().length(), 0);
        mDriveTrainAdd.setText(mDriveTrainText);

        mTxvDriveTrain = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_trans_drive_engine_drive);

        mLlErrorContainer = (LinearLayout) view.findViewById(R.id.ll_frg_oss_trans_drive_engine_container);
        mTxvErrorMessage = (CustomFontTextView) view.findViewById(R.id.txv_frg_oss_trans_drive_engine_error_message);

        mBtnSelectVehicle = (CallToActionButton) view.findViewById(R.id.btn_frg_oss_trans_drive_engine_select_vehicle);
        mBtnSelectVehicle.setPageName(getString(R.string.select_vehicle));

        mYMMEdit.setOnClickListener(this);
        mTransmissionAdd.setOnClickListener(this);
        mEngineAdd.setOnClickListener(this);
        mDriveTrainAdd.setOnClickListener(this);
        mBtnSelectVehicle.setOnClickListener(this);

        // When the host already holds saved choices, they fill the fields and labels first, so the
        // chain below can skip pickers and keep these values.
        if (mOssHostInterface.isTransmissionEngineDriveTrainDataSet()) {
            mTransmission = mOssHostInterface.getTransmission();
            mTxvTransmission.setText(mTransmission);
            mEngine = mOssHostInterface.getEngine();
            mTxvEngine.setText(mEngine);
            mDriveTrain = mOssHostInterface.getDriveTrain();
            mTxvDriveTrain.setText(mDriveTrain);
        }

        // The chain starts on every view creation, restored or not, so the lists always reflect
        // the current server data.
        getTransmission();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txv_frg_oss_trans_drive_engine_ymm_edit) {
            pelvizoFragmentCallback.goBack();
        } else if (id == R.id.txv_frg_oss_trans_drive_engine_trans_add) {
            showTransmissionDialog();
        } else if (id == R.id.txv_frg_oss_trans_drive_engine_engine_add) {
            showEngineDialog();
        } else if (id == R.id.txv_frg_oss_trans_drive_engine_drive_add) {
            showDriveTrainDialog();
        } else if (id == R.id.btn_frg_oss_trans_drive_engine_select_vehicle) {
            // Checks run in transmission, engine, drive-train order, and only the first missing
            // value gets its message; TextUtils.isEmpty treats null and "" alike.
            if (mTransmission == null || TextUtils.isEmpty(mTransmission)) {
                mLlErrorContainer.setVisibility(View.VISIBLE);
                mTxvErrorMessage.setText(getString(R.string.AddVehicle_YMM_Transmission));
            } else if (mEngine == null || TextUtils.isEmpty(mEngine)) {
                mLlErrorContainer.setVisibility(View.VISIBLE);
                mTxvErrorMessage.setText(getString(R.string.AddVehicle_YMM_Engine));
            } else if (mDriveTrain == null || TextUtils.isEmpty(mDriveTrain)) {
                mLlErrorContainer.setVisibility(View.VISIBLE);
                mTxvErrorMessage.setText(getString(R.string.AddVehicle_YMM_Drive_Train));
            } else {
                // The choices are stored before the edit flag is set and the next screen opened,
                // so the next screen can read them from the host.
                mOssHostInterface.setTransmissionEngineDriveTrain(mTransmission, mEngine, mDriveTrain);
                mOssHostInterface.isEditTransmissionEngineDriveTrainData(true);
                mCallback.openVehicleContactInfoFragmentViaYMM();
            }
        }
    }

    @Override
    public void onStop() {
        // Cancels outstanding requests for this context, so no callback changes the views once the
        // fragment is stopped.
        mFCAOSSClient.cancelAllRequests(getContext());
        super.onStop();
    }

    private void getTransmission() {
         // The year is parsed with Integer.valueOf, so a non-numeric year throws
         // NumberFormatException before any request is sent; start shows the full-page progress,
         // and success, failure and complete each hide it.
         mFCAOSSClient.getYMMTransmission(pelvizoApp.getFCAEnvironment(),
                getContext(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                mOssHostInterface.getManufacturerId(),
                Integer.valueOf(mOssHostInterface.getYMMYear()),
                mOssHostInterface.getYMMModel(),
                new FCAAsyncCallback<TransmissionResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(TransmissionResponseModel transmissionResponseModel) {
                        // With more than one transmission, the ids go into the picker list and the
                        // add link is shown so the user can change the choice later.
                        if (transmissionResponseModel.transmissions.size() > 1) {
                            if (mTransmissionList == null) {
                                mTransmissionList = new ArrayList<String>();
                            }
                            mTransmissionAdd.setVisibility(View.VISIBLE);
                            getTransmissionList(transmissionResponseModel);
                            // Without saved data the picker opens and the chain waits for a pick;
                            // with saved data the engine request goes out at once using the
                            // restored mTransmission.
                            if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet()) {
                                showTransmissionDialog();
                            } else {
                                getEngine();
                            }
                        } else if (transmissionResponseModel.transmissions.size() == 1) {
                            // Only a list of exactly one entry takes this branch. It expects at least
                            // one entry, because get(0) on an empty list throws. The stored value
                            // is the entry's name, while the picker list is built from upper-cased
                            // ids.
                            mTransmission = transmissionResponseModel.transmissions.get(0).name;
                            mTxvTransmission.setText(transmissionResponseModel.transmissions.get(0).name);
                            mTransmissionAdd.setVisibility(View.GONE);
                            getEngine();
                        }
                        // An empty transmissions list matches neither branch, so no engine request
                        // is sent and the chain stops here with the progress hidden.
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void failure(FCAClientException fcaClientException) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Builds the picker entries from each entry's id upper-cased with the default locale; a null
     * response yields an empty list, and mTransmissionList must already exist, which the success
     * branch ensures before calling.
     */
    private void getTransmissionList(TransmissionResponseModel transmissionResponseModel) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (transmissionResponseModel != null) {
            for (Transmission transmissionParameter : transmissionResponseModel.transmissions) {
                arrayList.add(transmissionParameter.id.toUpperCase());
            }
        }
        mTransmissionList.clear();
        mTransmissionList.addAll(arrayList);
    }

    /**
     * Needs mTransmissionList to be non-null, which holds only after a response with more than one
     * transmission.
     */
    private void showTransmissionDialog() {
        View alertLayout = getLayoutInflater().inflate(R.layout.dialog_fragment_years_selector, null);
        Button dismissBtn = (Button) alertLayout.findViewById(R.id.dialog_frag_dismiss_btn);
        dismissBtn.setOnClickListener(dismissDialogListener);

        // Converts the Object[] from toArray into the String[] the list dialog takes, keeping
        // order and length.
        Object[] arrObj = mTransmissionList.toArray();
        String[] strArray = Arrays.copyOf(arrObj, arrObj.length, String[].class);

        // The dialog's cancel button still makes a choice: it takes the first entry, marks a pick
        // and continues to the engine request, just as tapping item 0 would.
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.AddVehicle_YMM_Transmission, strArray, R.string.App_Button_Cancel, transmissionListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTxvTransmission.setText(mTransmissionList.get(0));
                dialog.dismiss();
                mTransmission = mTransmissionList.get(0);
                mChoicePicked = true;
                getEngine();
            }
        });
        // Back presses and outside taps cannot close the picker, so it closes only through a list
        // tap or its button.
        alertDialog.setCancelable(false);
    }

    /**
     * Sets the tapped id as the transmission, marks a pick, and requests engines for it, which
     * repeats the engine and drive-train steps with the new value.
     */
    private DialogInterface.OnClickListener transmissionListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int position) {
            mTxvTransmission.setText(mTransmissionList.get(position));
            alertDialog.dismiss();
            mTransmission = mTransmissionList.get(position);
            mChoicePicked = true;
            getEngine();
        }
    };

    /**
     * Sends the current mTransmission, which may be an upper-cased id from the picker, a name from
     * a sole entry or a restored value.
     */
    private void getEngine() {
        mFCAOSSClient.getYMMEngine(pelvizoApp.getFCAEnvironment(),
                getContext(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                mOssHostInterface.getManufacturerId(),
                Integer.valueOf(mOssHostInterface.getYMMYear()),
                mOssHostInterface.getYMMModel(),
                mTransmission,
                new FCAAsyncCallback<EngineResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(EngineResponseModel engineResponseModel) {
                        // Mirrors the transmission step: more than one cylinder entry shows the
                        // engine add link and refills the engine list.
                        if (engineResponseModel.cylinders.size() > 1) {
                            if (mEngineList == null) {
                                mEngineList = new ArrayList<String>();
                            }
                            mEngineAdd.setVisibility(View.VISIBLE);
                            getEngineList(engineResponseModel);
                            // Restored values skip the picker but still continue to the drive
                            // train request, using the restored mEngine, unless a transmission
                            // was just picked.
                            if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet() || mChoicePicked) {
                                showEngineDialog();
                            } else {
                                getDriveTrain();
                            }
                        } else if (engineResponseModel.cylinders.size() == 1) {
                            // A single entry sets the engine from its name, hides the add link and
                            // goes on to the drive-train request without asking; an empty list
                            // ends the chain.
                            mEngine = engineResponseModel.cylinders.get(0).name;
                            mTxvEngine.setText(engineResponseModel.cylinders.get(0).name);
                            mEngineAdd.setVisibility(View.GONE);
                            getDriveTrain();
                        }
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void failure(FCAClientException fcaClientException) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Same as getTransmissionList, but over the cylinder entries; a null response empties
     * mEngineList, which must already exist.
     */
    private void getEngineList(EngineResponseModel engineResponseModel) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (engineResponseModel != null) {
            for (Cylinder cylinderParameter : engineResponseModel.cylinders) {
                arrayList.add(cylinderParameter.id.toUpperCase());
            }
        }
        mEngineList.clear();
        mEngineList.addAll(arrayList);
    }

    /**
     * Needs mEngineList from an earlier engine response with more than one entry.
     */
    private void showEngineDialog() {
        View alertLayout = getLayoutInflater().inflate(R.layout.dialog_fragment_years_selector, null);
        Button dismissBtn = (Button) alertLayout.findViewById(R.id.dialog_frag_dismiss_btn);
        dismissBtn.setOnClickListener(dismissDialogListener);

        Object[] arrObj = mEngineList.toArray();
        String[] strArray = Arrays.copyOf(arrObj, arrObj.length, String[].class);

        // Cancel again picks the first entry, marks a pick and continues to the drive-train
        // request.
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.AddVehicle_YMM_Engine, strArray, R.string.App_Button_Cancel, engineListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTxvEngine.setText(mEngineList.get(0));
                dialog.dismiss();
                mEngine = mEngineList.get(0);
                mChoicePicked = true;
                getDriveTrain();
            }
        });
        alertDialog.setCancelable(false);
    }

    /**
     * Stores the tapped engine id, marks a pick and requests drive trains for the current
     * transmission and this engine.
     */
    private DialogInterface.OnClickListener engineListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int position) {
            mTxvEngine.setText(mEngineList.get(position));
            alertDialog.dismiss();
            mEngine = mEngineList.get(position);
            mChoicePicked = true;
            getDriveTrain();
        }
    };

    /**
     * Last request in the chain; it sends both mTransmission and mEngine, and no success path here
     * starts another request.
     */
    private void getDriveTrain() {
        mFCAOSSClient.getYMMTrain(pelvizoApp.getFCAEnvironment(),
                getContext(),
                getLoggingTag(),
                mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                mOssHostInterface.getManufacturerId(),
                Integer.valueOf(mOssHostInterface.getYMMYear()),
                mOssHostInterface.getYMMModel(),
                mTransmission,
                mEngine,
                new FCAAsyncCallback<TrainResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(TrainResponseModel trainResponseModel) {
                        // With several drive trains the list is refilled and the add link shown;
                        // if the picker stays closed, the restored mDriveTrain stays in place even
                        // if the new list does not contain it.
                        if (trainResponseModel.drives.size() > 1) {
                            if (mDriveTrainList == null) {
                                mDriveTrainList = new ArrayList<String>();
                            }
                            mDriveTrainAdd.setVisibility(View.VISIBLE);
                            getDriveTrainList(trainResponseModel);
                            // With restored values the picker stays closed and the saved
                            // mDriveTrain is kept, unless a transmission or engine was just picked.
                            if (!mOssHostInterface.isTransmissionEngineDriveTrainDataSet() || mChoicePicked) {
                                showDriveTrainDialog();
                            }
                        } else if (trainResponseModel.drives.size() == 1) {
                            // A single drive train is taken by name and its add link hidden; an
                            // empty list leaves mDriveTrain as it was, so submit may then report
                            // it missing.
                            mDriveTrain = trainResponseModel.drives.get(0).name;
                            mTxvDriveTrain.setText(trainResponseModel.drives.get(0).name);
                            mDriveTrainAdd.setVisibility(View.GONE);
                        }
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void failure(FCAClientException fcaClientException) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Same as the other list builders, over the drive entries; mDriveTrainList must already exist.
     */
    private void getDriveTrainList(TrainResponseModel trainResponseModel) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (trainResponseModel != null) {
            for (Drives cylinderParameter : trainResponseModel.drives) {
                arrayList.add(cylinderParameter.id.toUpperCase());
            }
        }
        mDriveTrainList.clear();
        mDriveTrainList.addAll(arrayList);
    }

    /**
     * Needs mDriveTrainList from an earlier drive-train response with more than one entry.
     */
    private void showDriveTrainDialog() {
        View alertLayout = getLayoutInflater().inflate(R.layout.dialog_fragment_years_selector, null);
        Button dismissBtn = (Button) alertLayout.findViewById(R.id.dialog_frag_dismiss_btn);
        dismissBtn.setOnClickListener(dismissDialogListener);

        Object[] arrObj = mDriveTrainList.toArray();
        String[] strArray = Arrays.copyOf(arrObj, arrObj.length, String[].class);

        // Cancel picks the first entry but does not set mChoicePicked or start any request, since
        // this is the final choice.
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.AddVehicle_YMM_Drive_Train, strArray, R.string.App_Button_Cancel, driveTrainListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTxvDriveTrain.setText(mDriveTrainList.get(0));
                dialog.dismiss();
                mDriveTrain = mDriveTrainList.get(0);
            }
        });
        alertDialog.setCancelable(false);
    }

    /**
     * Stores the tapped drive-train id; the user must then press submit to move on.
     */
    private DialogInterface.OnClickListener driveTrainListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int position) {
            mTxvDriveTrain.setText(mDriveTrainList.get(position));
            alertDialog.dismiss();
            mDriveTrain = mDriveTrainList.get(position);
        }
    };

    /**
     * Dismisses whatever dialog alertDialog refers to when the click arrives, which is the latest
     * picker shown.
     */
    private View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.dismiss();
        }
    };

    /**
     * Implemented by the host activity and called only after submit has stored all three choices.
     */
    public interface Callback {
        void openVehicleContactInfoFragmentViaYMM();
    }
}
