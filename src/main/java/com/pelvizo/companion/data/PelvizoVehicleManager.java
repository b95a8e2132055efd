/*
 * Represents one vehicle in the user's garage, built from a VADB vehicle record plus the user
 * manager, and draws that vehicle's picture into an ImageView through Glide. The VADB constructor
 * and updateWithVADBVehicleData copy the record's flags, names and first image. Both pass any
 * further images to removeExtraImages, which sends one asynchronous delete per image. The display
 * methods try the user's image URL, then a cached Tweddle URL, then a newly built Tweddle
 * hero-shot URL. When a load fails, or when no URL exists, they show the brand's default image.
 * Most fields carry Gson's @Expose mark; isCVPEnabled and isCompanyCar do not.
 */
package com.pelvizo.companion.data;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.vadb.ImageUpdateResponse;
import com.obdaren.fcaclient.data.vadb.VADBVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.tweddleclient.TweddleClient;
import com.fiat.companion.R;
import com.google.gson.annotations.Expose;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.CharacterSetUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PelvizoVehicleManager implements VehicleManagerInterface {

    /**
     * Passed to FCAVADBClient as the tag of each image delete request.
     */
    private static final String TAG = PelvizoVehicleManager.class.getName();
    /**
     * Width and height in pixels given to Glide's override on every load here, so images are
     * decoded at most 500 by 500 before fitCenter scales them.
     */
    private static final int MAX_VEHICLE_IMAGE_SIZE = 500;

    //safe expose
    @Expose
    private boolean isCurrentSelectedVehicle;
    @Expose
    private boolean isOwnedVehicle;
    @Expose
    private boolean isValidVINVehicle;
    @Expose
    private String VIN;
    @Expose
    private String modelDisplay;
    @Expose
    private String modelTweddle;
    @Expose
    private String modelAnalytics;
    @Expose
    private int brand;
    @Expose
    private String brandDisplay;
    @Expose
    private String year;
    @Expose
    private String garageOwnerUserId;
    @Expose
    private String userVehicleImageToken;
    @Expose
    private String userVehicleImageId;
    @Expose
    private String userVehicleImageUrl;
    @Expose
    String nickname;
    @Expose
    String YMMDisplayname;
    @Expose
    String tweddleVehicleImageUrl;
    @Expose
    private String dateAquired;

    //Dynamic
    private boolean isCVPEnabled;
    /**
     * Overwritten from VADB by the VADB constructor and by every updateWithVADBVehicleData call.
     */
    private boolean isCompanyCar = false;//default to false unless someone asks for it

    public PelvizoVehicleManager() {
    }

    /**
     * Order matters: brand must be resolved before brandDisplay, and year, brandDisplay and
     * modelDisplay must all be set before createYMMVehicleDisplayname runs, or the YMM name comes
     * out empty. PelvizoApp.getInstance() must be available, since brand, brandDisplay and the
     * default nickname all come from it.
     */
    public PelvizoVehicleManager(final VADBVehicle vehicle, final PelvizoUserManager userManager) {
        isOwnedVehicle = vehicle.isOwnedVehicle();
        isValidVINVehicle = vehicle.isValidVINVehicle();
        garageOwnerUserId = userManager.getUserId();
        isCVPEnabled = vehicle.isCVPEnabled();
        isCompanyCar = vehicle.isCompanyCar();
        VIN = vehicle.getVin();
        year = vehicle.getYear();
        brand = FCABrandTools.getFCABrandFromSimpleName(PelvizoApp.getInstance(), vehicle.getMake());

        brandDisplay = FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), brand);

        // Only a valid-VIN vehicle may use the nameplate description; an empty description, or an
        // invalid VIN, falls back to the model. modelTweddle always keeps the raw model, and that
        // is what the Tweddle hero-shot URL is built from.
        if (this.isValidVINVehicle) {
            if (!TextUtils.isEmpty(vehicle.getNamePlateDesc())) {
                modelDisplay = vehicle.getNamePlateDesc();
            } else {
                modelDisplay = vehicle.getModel();
            }
        } else {
            modelDisplay = vehicle.getModel();
        }
        modelTweddle = vehicle.getModel();

        if (!TextUtils.isEmpty(modelDisplay)) {
            //lower case model rule for analytics
            modelAnalytics = modelDisplay.toLowerCase();
        }

        // A vehicle the user does not own always gets the default nickname, even when VADB
        // supplies one; this relies on isOwnedVehicle being assigned above.
        if (isOwnedVehicle() && !TextUtils.isEmpty(vehicle.getNickName())) {
            nickname = vehicle.getNickName();
        } else {
            nickname = PelvizoApp.getInstance().getString(R.string.App_Vehicle_Nickname_Default);
        }

        YMMDisplayname = createYMMVehicleDisplayname();


        this.dateAquired = vehicle.getDateAquired();


        // Only the first image is kept in the fields; the others are deleted from VADB, not just
        // ignored locally.
        ArrayList<VADBVehicle.Image> images = vehicle.getImages();
        if (images != null && !images.isEmpty()) {
            userVehicleImageUrl = images.get(0).getImageURL();
            userVehicleImageToken = images.get(0).getImageToken();
            userVehicleImageId = images.get(0).getImageId();

            if (images.size() > 1) {
                //Need to delete any additional images
                removeExtraImages(images, userManager);
            }
        }
    }

    //returns flag to indicate if a value changed, so the caller can notify accordingly
    public boolean updateWithVADBVehicleData(final VADBVehicle vadbVehicle, final PelvizoUserManager userManager) {
        // Only changes in ownership, VIN validity or nickname, or an image appearing or
        // disappearing, set the flag. A CVP or company-car change, or a new URL replacing an existing one, is
        // stored without reporting a change.
        boolean isDataChanged = false;
        PelvizoApp app = PelvizoApp.getInstance();

        if (isOwnedVehicle != vadbVehicle.isOwnedVehicle()) {
            isOwnedVehicle = vadbVehicle.isOwnedVehicle();
            isDataChanged = true;
        }

        if (isValidVINVehicle != vadbVehicle.isValidVINVehicle()) {
            isValidVINVehicle = vadbVehicle.isValidVINVehicle();
            isDataChanged = true;
        }

        if (isCVPEnabled != vadbVehicle.isCVPEnabled()) {
            isCVPEnabled = vadbVehicle.isCVPEnabled();
        }
        // Assigned on every call, unlike the compared fields above, so it always mirrors VADB.
        isCompanyCar = vadbVehicle.isCompanyCar();

        // For a vehicle that is not owned, the nickname and image fields keep whatever they held
        // before.
        if (!this.isOwnedVehicle) {
            //we don't track changes for non owned vehicles
            //nickname doesn't apply
            //image(s) don't apply
        } else {
            //owned vehicle updates
            if (TextUtils.isEmpty(vadbVehicle.getNickName())) {
                //need to use the default nickname
                String defaultNickname = app.getString(R.string.App_Vehicle_Nickname_Default);
                // The comparison ignores case, so a stored nickname that differs from the default
                // only in case is kept and no change is reported.
                if (!this.nickname.equalsIgnoreCase(defaultNickname)) {
                    this.nickname = defaultNickname;
                    isDataChanged = true;
                }
            } else {
                // Case-sensitive here, so a nickname whose case changed in VADB is stored and
                // reported.
                if (!vadbVehicle.getNickName().equals(this.nickname)) {
                    this.nickname = vadbVehicle.getNickName();
                    isDataChanged = true;
                }
            }

            // Same keep-first, delete-the-rest rule as the constructor; with no images, all three
            // image fields are cleared, so isVehicleImageCustom turns false.
            ArrayList<VADBVehicle.Image> images = vadbVehicle.getImages();
            if (images != null && !images.isEmpty()) {
                if (TextUtils.isEmpty(userVehicleImageUrl)) {
                    isDataChanged = true;
                }
                userVehicleImageUrl = images.get(0).getImageURL();
                userVehicleImageToken = images.get(0).getImageToken();
                userVehicleImageId = images.get(0).getImageId();

                if (images.size() > 1) {
                    //Need to delete any additional images
                    removeExtraImages(images, userManager);
                }
            } else {
                if (!TextUtils.isEmpty(userVehicleImageUrl)) {
                    isDataChanged = true;
                }
                userVehicleImageUrl = null;
                userVehicleImageToken = null;
                userVehicleImageId = null;
            }
        }

        return isDataChanged;
    }

    //Deletes every image after the first one from VADB so extra images don't accumulate
    private void removeExtraImages(List<VADBVehicle.Image> images, UserManagerInterface userManager) {
        // Index 0 is skipped so the image held in the fields is never deleted. Each request runs
        // on its own; a failure is only logged, with no retry and no change to the fields.
        PelvizoApp app = PelvizoApp.getInstance();
        for (int i = 1; i < images.size(); i++) {

            final String imageToken = images.get(i).getImageToken();

            // The token is URL-decoded as UTF-8 before it is sent; if that encoding is reported
            // unsupported, the token goes out unchanged.
            String decodeToken = imageToken;
            try {
                decodeToken = URLDecoder.decode(decodeToken, CharacterSetUtil.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                log("ImageToken not URL encoded: " + decodeToken);
            }
            // Copy kept in a final variable so the anonymous callback can name the token in its
            // failure log.
            final String decodedTokenFinal = decodeToken;

            // Passed as the delete request's social flag; false when there is no current user.
            boolean isSocial = app.getCurrentUser() != null && app.getCurrentUser().hasSocialState();

            FCAVADBClient.deleteVehicleImage(app.getFCAEnvironment(), app, PelvizoVehicleManager.TAG, decodeToken,
                    userManager.getVADBOauthCredentials(), isSocial
                    , app.getCurrentUser().getUserId()
                    , SignInUtil.getEncodedGigyaToken()
                    , SignInUtil.getEncodedGigyaSecret()
                    , new FCAAsyncCallback<ImageUpdateResponse, FCAClientException>() {
                @Override
                public void start() {
                }

                @Override
                public void complete() {
                }

                @Override
                public void success(ImageUpdateResponse response) {
                }

                @Override
                public void failure(FCAClientException e) {
                    if (PelvizoApp.getInstance() != null) {
                        PelvizoApp.getInstance().log("caught_exception", e.getMessage());
                    }
                    log("Warning! Error deleting extra image " + decodedTokenFinal);
                }
            });
        }//for
    }

    /**
     * Joins year, brand display name and model display name with single spaces, e.g. year "Y",
     * brand "B" and model "M" give "Y B M"; if any of the three is null it returns an empty string
     * rather than a partial name.
     */
    public final String createYMMVehicleDisplayname() {
        String ymmd = "";
        if (year != null && brandDisplay != null && modelDisplay != null) {
            ymmd = year + " " + brandDisplay + " " + modelDisplay;
        } else {
            log("YMM data not set, can't build YMM vehicle display name");
        }
        return ymmd;
    }

    //Getters from the interface
    @Override
    public boolean isCurrentlySelectedVehicle() {
        return isCurrentSelectedVehicle;
    }

    @Override
    public final boolean isOwnedVehicle() {
        return isOwnedVehicle;
    }

    @Override
    public boolean isCVPEnabled() {
        return isCVPEnabled;
    }

    @Override
    public boolean isValidVINVehicle() {
        return isValidVINVehicle;
    }

    @Override
    public boolean isCompanyCar() {
        return isCompanyCar;
    }

    @Override
    public void setIsCompanyCar(boolean isCompanyCar) {
        this.isCompanyCar = isCompanyCar;
    }

    @Override
    public String getVIN() {
        return VIN;
    }

    @Override
    public String getBrandDisplay() {
        return brandDisplay;
    }

    @Override
    public String getModelDisplay() {
        return modelDisplay;
    }

    @Override
    public String getModelTweddle() {
        return modelTweddle;
    }

    @Override
    public String getModelAnalytics() {
        return modelAnalytics;
    }

    @Override
    public String getYear() {
        return year;
    }

    @Override
    public int getBrand() {
        return brand;
    }

    public String getGarageOwnerUserId() {
        return garageOwnerUserId;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public String getYMMDisplayName() {
        return YMMDisplayname;
    }

    @Override
    public String getDateAquired() {
        return dateAquired;
    }

    @Override
    public boolean isVehicleImageCustom() {
        // Custom means a user image URL exists and its image id is anything other than "M",
        // compared ignoring case.
        return !TextUtils.isEmpty(userVehicleImageUrl)
                && !userVehicleImageId.equalsIgnoreCase("M");
    }

    public String getUserVehicleImageUrl() {
        return userVehicleImageUrl;
    }

    public String getTweddleVehicleImageUrl() {
        return tweddleVehicleImageUrl;
    }

    public String getUserVehicleImageToken() {
        return userVehicleImageToken;
    }


    public String getUserVehicleImageId() {
        return userVehicleImageId;
    }

    //setters
    public void setIsCurrentlySelectedVehicle(boolean currentlySelected) {
        this.isCurrentSelectedVehicle = currentlySelected;
    }

    public void setOwnedVehicle(boolean ownedVehicle) {
        this.isOwnedVehicle = ownedVehicle;
    }

    public void setValidVINVehicle(boolean validVINVehicle) {
        this.isValidVINVehicle = validVINVehicle;
    }

    public void setVIN(String VIN) {
        this.VIN = VIN;
    }

    public void setModelDisplay(String displayModel) {
        this.modelDisplay = displayModel;
    }

    public void setModelTweddle(String tweddleModel) {
        this.modelTweddle = tweddleModel;
    }

    public void setYear(String modelYear) {
        this.year = modelYear;
    }

    public void setBrand(int brand) {
        this.brand = brand;
    }

    public void setBrandDisplay(String brandName) {
        this.brandDisplay = brandName;
    }

    public void setGarageOwnerUserId(String garageOwnerId) {
        this.garageOwnerUserId = garageOwnerId;
    }

    public void setUserVehicleImageUrl(String url) {
        this.userVehicleImageUrl = url;
    }

    public void setTweddleVehicleImageUrl(String imgUrl) {
        this.tweddleVehicleImageUrl = imgUrl;
    }

    public void setVehicleNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setYMMDisplayname(String ymmDisplayName) {
        this.YMMDisplayname = ymmDisplayName;
    }


    /**
     * Overload that lets the caller choose the padding, in pixels, applied around the brand
     * fallback image.
     */
    public void showVehicleImage(final Activity activity, final ImageView image
            , final Drawable placeholderImage, final View progressBar
            , final int paddingFallbackImage) {
        showVehicleImageDrawable(activity, image, placeholderImage, progressBar, paddingFallbackImage);
    }


    /**
     * Interface version; uses 100 pixels of fallback padding.
     */
    @Override
    public void showVehicleImage(final Activity activity, final ImageView image
            , final Drawable placeholderImage, final View progressBar) {
        showVehicleImageDrawable(activity, image, placeholderImage, progressBar, 100);
    }

    /**
     * Picks the first source that applies: a non-empty user image URL, then a cached Tweddle URL,
     * then a Tweddle hero-shot URL built from year, brand and modelTweddle. With no model name, or
     * when that builder returns null, the brand fallback is shown directly with no network load.
     */
    private void showVehicleImageDrawable(final Activity activity
            , final ImageView image
            , final Drawable placeholderImage, final View progressBar, final int paddingFallbackImage) {
        final PelvizoApp app = PelvizoApp.getInstance();

        if (!TextUtils.isEmpty(this.userVehicleImageUrl)) {
            // The size, format and background parameters are appended with "&", so the stored URL
            // is expected to already contain a query string.
            String customURL = userVehicleImageUrl + "&width=1600&height=1200&resp=png&bkgrnd=transparent";
            showVehicleImageFinish(activity, image, placeholderImage, progressBar, customURL, paddingFallbackImage, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean isFirstResource) {
                    String exp = "none";
                    String msg = "none";
                    if (e != null) {
                        exp = e.toString();
                        msg = e.getMessage();
                    }
                    log("Failed to load vehicle custom image exception: " + exp + " messgage: " + msg);
                    // Returning false lets the wrapping listener in showVehicleImageFinish go on
                    // to schedule the brand fallback.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            });
        } else if (!TextUtils.isEmpty(this.tweddleVehicleImageUrl)) {
            // No listener is passed, so any failure of the cached URL goes straight to the brand
            // fallback, and the URL stays cached.
            showVehicleImageFinish(activity, image, placeholderImage, progressBar,
                    tweddleVehicleImageUrl, paddingFallbackImage, null);
        } else {
            //Check if a Tweddle call is possible, otherwise skip this and move to fallback
            final String tweddleYMMHeroShot = TextUtils.isEmpty(modelTweddle) ? null :
                    TweddleClient.getTweddleYMMHeroShotUrl(app.getTweddleEnvironment(), activity, year,
                            FCABrandTools.getBrandCappedTweddleName(PelvizoApp.getInstance(), brand),
                            modelTweddle);

            // null means either modelTweddle was empty or the Tweddle client could build no URL.
            if (tweddleYMMHeroShot == null) {
                showFallbackVehicleImage(activity, image, placeholderImage, progressBar, paddingFallbackImage);
            } else {
                showVehicleImageFinish(activity, image, placeholderImage, progressBar
                        , tweddleYMMHeroShot, paddingFallbackImage, new RequestListener<Drawable>() {
                            // The URL is stored only after a successful load, so a failing URL is
                            // rebuilt and retried on the next call instead of being picked up by
                            // the cached-URL branch.
                            @Override
                            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target,
                                                           DataSource dataSource, boolean isFirstResource) {
                                //cache the URL only once it has loaded successfully,
                                // so it is not recalculated in the Tweddle class each time
                                tweddleVehicleImageUrl = tweddleYMMHeroShot;
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean isFirstResource) {
                                // false lets the wrapping listener schedule the brand fallback.
                                return false;
                            }
                        });
            }
        }
    }

    /**
     * Shows the progress bar and loads URL at most 500 by 500 pixels with fitCenter and the
     * placeholder. It wraps the optional listener. On failure it runs the fallback unless the
     * wrapped listener returned true; on success it clears the padding and hides the progress bar.
     */
    private void showVehicleImageFinish(final Activity activity
            , final ImageView image
            , final Drawable placeholderImage, final View progressBar
            , final String URL, final int padding, final RequestListener<Drawable> wrappedListener) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }


        RequestBuilder<Drawable> builder = Glide.with(activity)
                .load(URL)
                .override(MAX_VEHICLE_IMAGE_SIZE, MAX_VEHICLE_IMAGE_SIZE)
                .fitCenter();


        //if we are not talking about a custom image, set the image scale to FIT_CENTER
        if (!URL.equalsIgnoreCase(userVehicleImageUrl)) {
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        builder.placeholder(placeholderImage)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean isFirstResource) {
                        // A wrapped listener that returns true suppresses the fallback and leaves
                        // the progress bar visible, because only the fallback's listener hides it
                        // after a failure. The Handler binds to the looper of the thread running
                        // this callback.
                        if (wrappedListener == null || !wrappedListener.onLoadFailed(e, o, target, isFirstResource)) {
                            //Show the fallback after the current Glide error flow has completed
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    //show the default brand image instead
                                    showFallbackVehicleImage(activity, image, placeholderImage, progressBar, padding);
                                }
                            }, 10);
                        }
                        // false lets Glide finish its own failure handling on the target before
                        // the posted fallback starts.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // Clears padding that an earlier fallback load may have put on the same
                        // view, so a real image fills its bounds.
                        image.setPadding(0, 0, 0, 0);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        //The wrapped listener is always told the data came from the memory cache
                        if (wrappedListener != null) {
                            // The wrapped listener's return value becomes this listener's, so a
                            // true from it would stop Glide from setting the drawable on the
                            // target.
                            return wrappedListener.onResourceReady(drawable, o, target, DataSource.MEMORY_CACHE, isFirstResource);
                        }
                        return false;
                    }
                }).into(image);
    }

    /**
     * Last resort: loads BrandUtil.getDefaultBrandImage(brand) with the same size limit and
     * placeholder. It has no further fallback, and the progress bar is hidden whether the load
     * succeeds or fails.
     */
    private void showFallbackVehicleImage(final Activity activity
            , final ImageView image
            , final Drawable placeholderImage
            , final View progressBar, final int paddingInPixels) {
        RequestBuilder<Drawable> builder = Glide.with(activity)
                .load(BrandUtil.getDefaultBrandImage(brand))
                .override(MAX_VEHICLE_IMAGE_SIZE, MAX_VEHICLE_IMAGE_SIZE)
                .fitCenter()
                .placeholder(placeholderImage);
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean isFirstResource) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }


            @Override
            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                // Padding is applied in pixels on all four sides, shrinking the brand image inside
                // the view; the next successful non-fallback load resets it to zero.
                image.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                return false;
            }
        };
        builder.listener(listener);
        builder.into(image);
    }

    //Logging is a no-op
    private void log(String text) {
    }
}
