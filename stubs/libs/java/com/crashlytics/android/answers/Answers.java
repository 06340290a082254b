// Stand-in for the Answers kit (not served by any registry): collects nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
