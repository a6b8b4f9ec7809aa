/*
 * Checks the flutter_finder channel under Robolectric: launching MainActivity registers the
 * activity and answers calls, Umeng is pre-initialised with debug logging, its key and the "home"
 * channel, and both an unknown method and a destroyed activity give notImplemented.
 */
package com.course.finder

import android.os.Build
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinderPluginTest {
  @Test
  fun startAttachesThePluginAndPreInitialisesUmeng() {
    val dart = Dart()
    assertSame(dart.controller.get(), MainActivity.mainActivity)
    assertEquals("success Android ${Build.VERSION.RELEASE}", dart.call("getPlatformVersion"))
    assertTrue(UMConfigure.isDebugLog())
    assertEquals("UMENG_APP_KEY_PLACEHOLDER", UMConfigure.sAppkey)
    assertEquals("home", UMConfigure.sChannel)
  }

  @Test
  fun isHarmonyOSAnswersFalseOffHarmonyOS() {
    // Under Robolectric the class com.huawei.system.BuildEx can't be loaded, which is the case
    // Utils.isHarmonyOS counts as not HarmonyOS.
    assertEquals("success false", Dart().call("isHarmonyOS"))
  }

  @Test
  fun unknownMethodIsNotImplemented() {
    assertEquals("notImplemented", Dart().call("noSuchMethod"))
  }

  @Test
  fun destroyingTheActivityDetachesThePlugin() {
    val dart = Dart()
    // Once the activity is destroyed, even a method answered at launch comes back notImplemented.
    dart.controller.pause().stop().destroy()
    assertEquals("notImplemented", dart.call("getPlatformVersion"))
  }
}
