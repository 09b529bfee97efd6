package nl.valtalin.eventrentaltycoon.speeltest;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the device's SigningInfo: replaces Robolectric's shadow, whose
 * getApkContentsSigners() answers null for a SigningInfo read from a real APK, so the real
 * class answers.
 */
@Implements(SigningInfo.class)
public class ShadowRealSigningInfo {
}
