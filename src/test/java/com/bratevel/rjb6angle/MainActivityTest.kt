package com.bratevel.rjb6angle

import android.Manifest
import android.widget.TextView
import androidx.core.view.children
import com.bratevel.rjb6angle.stubs.SensorStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val sensor = SensorStandIn(app)

    private fun idle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    /** Starts the app as its host does: created, resumed, disclaimer accepted, permissions granted. */
    private fun start(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        sensor.enableBluetooth()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.betaDisclaimerButton.performClick()
        idle()
        return activity
    }

    private fun screen(activity: MainActivity): String = buildString {
        appendLine("status: " + activity.binding.statusText.text)
        activity.binding.sensorList.children.forEach { row ->
            appendLine("row: " + allText(row))
        }
    }

    private fun allText(v: android.view.View): String = when (v) {
        is TextView -> v.text.toString()
        is android.view.ViewGroup -> v.children.map { allText(it) }.filter { it.isNotBlank() }.joinToString(" | ")
        else -> ""
    }

    @Test
    fun startShowsLiveSensorRows() {
        val activity = start()
        sensor.advertise("AA:BB:CC:DD:EE:01", "RJB6 1A2B.3C4D")
        idle()
        assertTrue(sensor.sendAngles("AA:BB:CC:DD:EE:01", 12.5f, -3.25f))
        idle()
        val shown = screen(activity)
        println(shown)
        assertTrue(shown, shown.contains("+12.5°"))
    }

    @Test
    fun tappingAngleCyclesDisplayModeAndKeepsIt() {
        val activity = start()
        sensor.advertise("AA:BB:CC:DD:EE:02", "RJB6 1A2B.3C4E")
        idle()
        sensor.sendAngles("AA:BB:CC:DD:EE:02", 4f, -7f)
        idle()
        val row = activity.binding.sensorList.getChildAt(0)
        row.findViewById<TextView>(R.id.angleValue)!!.performClick()
        assertEquals("-7.0°", row.findViewById<TextView>(R.id.angleValue)!!.text.toString().replace("+", ""))
        row.findViewById<TextView>(R.id.angleValue)!!.performClick()
        assertEquals(android.view.View.VISIBLE, row.findViewById<android.view.View>(R.id.bothValues)!!.visibility)
        assertEquals("BOTH", app.getSharedPreferences("rjb6_sensors", 0).getString("axis_AA:BB:CC:DD:EE:02", null))
    }

    @Test
    fun restoredModelShowsSetupSectionOnTap() {
        val model = ModelTable.MODELS.first()
        app.getSharedPreferences("rjb6_sensors", 0).edit().putString("model_id", model.id).commit()
        val activity = start()
        assertTrue(activity.binding.modelButton.text.toString().contains(model.name))
        assertEquals(android.view.View.GONE, activity.binding.setupCoreText.visibility)
        activity.binding.setupCoreHeaderText.performClick()
        assertEquals(android.view.View.VISIBLE, activity.binding.setupCoreText.visibility)
        assertTrue(activity.binding.setupCoreText.text.isNotEmpty())
    }
}
