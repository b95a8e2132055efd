package com.pelvizo.companion.features.dashboard.oss;

/**
 * The non-valid VIN page of the booking flow in YourDealerActivity (OssManager). It is the same
 * page as OssNonValidVINFragment, which takes the activity as its OSS host there.
 */
public class OssNonValidVINFragmentNew extends OssNonValidVINFragment {
}
