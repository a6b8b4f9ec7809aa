package com.course.finder

import android.widget.Toast

object Utils {
  /**
   * HarmonyOS ships com.huawei.system.BuildEx, whose getOsBrand() answers "harmony". Any other
   * system lacks the class, which counts as not HarmonyOS.
   */
  fun isHarmonyOS(): Boolean {
    return try {
      val buildEx = Class.forName("com.huawei.system.BuildEx")
      "harmony" == buildEx.getMethod("getOsBrand").invoke(buildEx)
    } catch (e: Throwable) {
      false
    }
  }

  /**
   * Shown through MainActivity.mainActivity on the main thread, whichever thread calls; dropped
   * while no activity is registered.
   */
  fun showToast(msg: String) {
    val activity = MainActivity.mainActivity ?: return
    activity.runOnUiThread {
      Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
  }
}
