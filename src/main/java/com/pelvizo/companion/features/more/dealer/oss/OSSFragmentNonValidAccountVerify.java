package com.pelvizo.companion.features.more.dealer.oss;

import com.pelvizo.companion.features.dashboard.oss.OssNonValidAccountVerifyFragment;

/**
 * The identity check of the More tab's older booking flow (OSSTabManager). It is the same page as
 * OssNonValidAccountVerifyFragment, whose host is the More tab's manager.
 */
public class OSSFragmentNonValidAccountVerify extends OssNonValidAccountVerifyFragment {
}
