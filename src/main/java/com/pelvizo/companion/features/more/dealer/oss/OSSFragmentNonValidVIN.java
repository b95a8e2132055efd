package com.pelvizo.companion.features.more.dealer.oss;

import com.pelvizo.companion.features.dashboard.oss.OssNonValidVINFragment;

/**
 * The non-valid VIN page of the More tab's older booking flow (OSSTabManager). It is the same page
 * as OssNonValidVINFragment, whose host is the More tab's manager.
 */
public class OSSFragmentNonValidVIN extends OssNonValidVINFragment {
}
