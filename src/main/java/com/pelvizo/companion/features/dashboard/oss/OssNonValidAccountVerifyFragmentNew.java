package com.pelvizo.companion.features.dashboard.oss;

/**
 * The identity check of the booking flow in YourDealerActivity (OssManager). It is the same page
 * as OssNonValidAccountVerifyFragment, which takes the activity as its OSS host there.
 */
public class OssNonValidAccountVerifyFragmentNew extends OssNonValidAccountVerifyFragment {
}
