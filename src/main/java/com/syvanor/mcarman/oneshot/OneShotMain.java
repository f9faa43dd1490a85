package com.syvanor.mcarman.oneshot;

import com.syvanor.mcarman.common.WebCommon;

/**
 * One-shot menu (1015). The same screen as WebCommon: a WebCommonFragment in R.id.container next to
 * a navigation drawer; the fragment builds the page for MenuSeq 1015 from the launching extras.
 */
public class OneShotMain extends WebCommon {
}
