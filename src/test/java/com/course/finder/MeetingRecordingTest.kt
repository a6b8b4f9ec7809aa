/*
 * Checks how MainActivity ties MeetingRecordingService to the activity lifecycle and to the
 * meeting status that Dart sends. A pause during a joined meeting starts the service, a resume
 * stops it even if the meeting ended in between, and a pause outside a meeting starts nothing.
 * Robolectric records service starts and stops without running them, so the first test builds the
 * service by hand from the recorded intent.
 */
package com.course.finder

import android.content.pm.ServiceInfo
import com.course.finder.meeting.MeetingRecordingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingRecordingTest {
  @Test
  fun pausingDuringAMeetingRunsTheServiceInTheForegroundUntilResume() {
    val dart = Dart()
    val app = shadowOf(dart.controller.get().application)
    dart.call("sendMeetingStatus", mapOf("openStatus" to true))
    dart.controller.pause()
    val started = app.nextStartedService
    assertEquals(MeetingRecordingService::class.java.name, started.component!!.className)

    // startCommand runs onStartCommand, which posts the "会议录音中" notification and, on Q and later,
    // goes foreground with the microphone type.
    val service = Robolectric.buildService(MeetingRecordingService::class.java, started).create().startCommand(0, 1)
    val shadow = shadowOf(service.get())
    assertEquals("会议录音中", shadow.lastForegroundNotification.extras.getString("android.title"))
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.get().foregroundServiceType)

    dart.controller.resume()
    // Dart's init already drained the stop asked for by the launch's own resume, so this stop is
    // the one asked for by this resume.
    assertEquals(MeetingRecordingService::class.java.name, app.nextStoppedService.component!!.className)
    service.destroy()
    // onDestroy calls stopForeground(true), which the shadow records.
    assertTrue(shadow.isForegroundStopped)
  }

  @Test
  fun aMeetingThatEndsWhilePausedStillStopsTheServiceOnResume() {
    val dart = Dart()
    val app = shadowOf(dart.controller.get().application)
    assertEquals("success null", dart.call("sendMeetingStatus", mapOf("openStatus" to true)))
    dart.controller.pause()
    // The meeting ends while the activity is paused, yet the resume must still stop the service
    // that the pause started.
    assertEquals("success null", dart.call("sendMeetingStatus", mapOf("openStatus" to false)))
    assertEquals("success null", dart.call("hideMeeting"))
    dart.controller.resume()
    assertEquals(MeetingRecordingService::class.java.name, app.nextStoppedService?.component?.className)
  }

  @Test
  fun pausingOutsideAMeetingStartsNothing() {
    val dart = Dart()
    dart.call("sendMeetingStatus", mapOf("openStatus" to true))
    // Called with no arguments, sendMeetingStatus leaves no meeting open; the next line checks
    // that JOIN_MEETING is false again.
    dart.call("sendMeetingStatus")
    assertFalse(MeetingRecordingService.JOIN_MEETING)
    dart.controller.pause()
    assertNull(shadowOf(dart.controller.get().application).nextStartedService)
  }
}
