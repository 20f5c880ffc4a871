/*
 * Declares an activity identical to FlutterActivity, with no added behavior.
 */
package com.garvetix.bcaztnhy

import io.flutter.embedding.android.FlutterActivity

class IconSix : FlutterActivity()
