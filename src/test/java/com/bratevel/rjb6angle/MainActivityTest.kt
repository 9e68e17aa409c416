/*
 * Drives MainActivity through Robolectric, with SensorStandIn supplying advertised sensors and
 * angle payloads, then reads back views, dialogs, started intents, toasts and the "rjb6_sensors"
 * preferences. Each test begins with start(), which grants the Bluetooth permissions, turns
 * Bluetooth on, creates and resumes the activity and accepts the disclaimer. The helpers then
 * click dialog buttons by their label and idle the main looper after each step, so posted work and
 * sensor connections complete before the next assertion. Views are found by flattening the
 * hierarchy, so many assertions match visible text rather than ids.
 */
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

    /**
     * Advancing the main looper by one second runs posted work, including the connection the
     * sensor posts after connectGatt.
     */
    private fun idle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    /** Starts the app as its host does: created, resumed, disclaimer accepted, permissions granted. */
    private fun start(): MainActivity {
        // Permissions and Bluetooth are set before the activity is built, so they are already in
        // place when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        sensor.enableBluetooth()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Accepting the disclaimer comes before any other interaction in every test.
        activity.binding.betaDisclaimerButton.performClick()
        idle()
        return activity
    }

    /**
     * Renders the status line and one line per sensor row, with each row's texts joined by " | ",
     * for use as failure messages.
     */
    private fun screen(activity: MainActivity): String = buildString {
        appendLine("status: " + activity.binding.statusText.text)
        activity.binding.sensorList.children.forEach { row ->
            appendLine("row: " + allText(row))
        }
    }

    /**
     * Collects a view's texts depth first and skips blank ones. Buttons count as TextViews here,
     * and views that are neither a TextView nor a ViewGroup add nothing.
     */
    private fun allText(v: android.view.View): String = when (v) {
        is TextView -> v.text.toString()
        is android.view.ViewGroup -> v.children.map { allText(it) }.filter { it.isNotBlank() }.joinToString(" | ")
        else -> ""
    }

    @Test
    fun startShowsLiveSensorRows() {
        val activity = startWithSensor("AA:BB:CC:DD:EE:01", "RJB6 1A2B.3C4D")
        assertTrue(sensor.sendAngles("AA:BB:CC:DD:EE:01", 12.5f, -3.25f))
        idle()
        val shown = screen(activity)
        println(shown)
        // The sensor sent X = 12.5, so the row shows it with an explicit plus sign. The printed
        // screen becomes the message if the check fails.
        assertTrue(shown, shown.contains("+12.5°"))
    }

    @Test
    fun tappingAngleCyclesDisplayModeAndKeepsIt() {
        val activity = startWithSensor("AA:BB:CC:DD:EE:02", "RJB6 1A2B.3C4E")
        sensor.sendAngles("AA:BB:CC:DD:EE:02", 4f, -7f)
        idle()
        val row = activity.binding.sensorList.getChildAt(0)
        // The first tap moves from X (4) to Y, so the row shows -7.0. A plus sign is stripped
        // before comparing.
        row.findViewById<TextView>(R.id.angleValue)!!.performClick()
        assertEquals("-7.0°", row.findViewById<TextView>(R.id.angleValue)!!.text.toString().replace("+", ""))
        row.findViewById<TextView>(R.id.angleValue)!!.performClick()
        assertEquals(android.view.View.VISIBLE, row.findViewById<android.view.View>(R.id.bothValues)!!.visibility)
        // The chosen mode is kept per sensor under "axis_" followed by its address.
        assertEquals("BOTH", app.getSharedPreferences("rjb6_sensors", 0).getString("axis_AA:BB:CC:DD:EE:02", null))
    }

    @Test
    fun restoredModelShowsSetupSectionOnTap() {
        val model = ModelTable.MODELS.first()
        // A stored model_id is restored at start, and the setup text stays hidden until its header
        // is tapped.
        app.getSharedPreferences("rjb6_sensors", 0).edit().putString("model_id", model.id).commit()
        val activity = start()
        assertTrue(activity.binding.modelButton.text.toString().contains(model.name))
        assertEquals(android.view.View.GONE, activity.binding.setupCoreText.visibility)
        activity.binding.setupCoreHeaderText.performClick()
        assertEquals(android.view.View.VISIBLE, activity.binding.setupCoreText.visibility)
        assertTrue(activity.binding.setupCoreText.text.isNotEmpty())
    }

    @Test
    fun differentialFollowsTwoSensorsAndTapResetsPeak() {
        val activity = start()
        sensor.advertise("AA:BB:CC:DD:EE:11", "RJB6 1A2B.0011")
        sensor.advertise("AA:BB:CC:DD:EE:12", "RJB6 1A2B.0012")
        idle()
        sensor.sendAngles("AA:BB:CC:DD:EE:11", 2f, 0f)
        sensor.sendAngles("AA:BB:CC:DD:EE:12", -3.5f, 0f)
        idle()
        val text = activity.binding.differentialText
        assertEquals(android.view.View.VISIBLE, text.visibility)
        // The expected figures are the second sensor's X minus the first's: -3.5 - 2 = -5.5 live,
        // with a peak of magnitude 5.5.
        assertTrue(text.text.toString(), text.text.contains("live -5.5°, peak 5.5°"))
        sensor.sendAngles("AA:BB:CC:DD:EE:12", 3f, 0f)
        idle()
        // Moving the second sensor to 3 gives 3 - 2 = +1.0 live, while the peak keeps 5.5.
        assertTrue(text.text.toString(), text.text.contains("live +1.0°, peak 5.5°"))
        text.performClick()
        // A tap on the text resets the peak to the current magnitude, 1.0.
        assertTrue(text.text.toString(), text.text.contains("peak 1.0°"))
    }

    @Test
    fun calibrationDialogStoresCapturedPointsOnTheRow() {
        val address = "AA:BB:CC:DD:EE:21"
        val activity = startWithSensor(address, "RJB6 1A2B.0021")
        val row = activity.binding.sensorList.getChildAt(0)
        calibrate(row, address)
        val summary = row.findViewById<TextView>(R.id.calibrationSummary)!!
        assertEquals(android.view.View.VISIBLE, summary.visibility)
        // Captures at 1, 21 and -19 are stored relative to zero: 21 - 1 = 20 and -19 - 1 = -20,
        // while zero itself reads 0.
        assertEquals("Stored — Zero 0°, Max + +20.0°, Max − -20.0°", summary.text.toString())
    }

    /**
     * Casts the most recently shown dialog, and fails if it is not an AppCompat AlertDialog.
     */
    private fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    private fun dialogView() = latestDialog().window!!.decorView

    /** Starts the app with one advertised sensor shown as a row. */
    private fun startWithSensor(address: String, name: String): MainActivity {
        val activity = start()
        sensor.advertise(address, name)
        idle()
        return activity
    }

    private fun positive() {
        latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Lists a view and all its descendants, each parent before its children, in child order.
     */
    private fun views(v: android.view.View): List<android.view.View> =
        listOf(v) + ((v as? android.view.ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())

    private inline fun <reified T : android.view.View> find(v: android.view.View): List<T> = views(v).filterIsInstance<T>()

    @Test
    fun pickerAsksSurfacesCheckThenSearchesPicksAndHomeClears() {
        val activity = startWithSensor("AA:BB:CC:DD:EE:31", "RJB6 1A2B.0031")
        // Picks the first model whose name matches exactly one catalogue entry by name or brand,
        // ignoring case, so the search below leaves a single row.
        val model = ModelTable.MODELS.first { m ->
            ModelTable.MODELS.count { it.name.contains(m.name, true) || it.brand.contains(m.name, true) } == 1
        }
        activity.binding.modelButton.performClick()
        idle()
        // Choosing a model first shows a surfaces check, which the positive button dismisses
        // before the picker opens.
        assertTrue(allText(dialogView()).contains("Surfaces check"))
        positive()
        val picker = dialogView()
        find<android.widget.EditText>(picker).first().setText(model.name)
        val list = find<android.widget.ListView>(picker).first()
        assertEquals(1, list.adapter.count)
        // The item is clicked and then confirmed, and the choice is saved as model_id.
        list.performItemClick(null, 0, 0)
        idle()
        positive()
        assertEquals("Model: ${model.name}", activity.binding.modelButton.text.toString())
        assertEquals(model.id, app.getSharedPreferences("rjb6_sensors", 0).getString("model_id", null))
        // Home clears both the shown model and the stored id.
        activity.binding.homeButton.performClick()
        assertEquals("Model: — tap to choose", activity.binding.modelButton.text.toString())
        assertEquals(null, app.getSharedPreferences("rjb6_sensors", 0).getString("model_id", null))
    }

    /** Captures zero at 1°, plus at 21° and minus at -19° in the row's calibration dialog, then stores. */
    private fun calibrate(row: android.view.View, address: String) {
        row.findViewById<android.view.View>(R.id.calibrateButton)!!.performClick()
        // Each capture first sends the angle and idles, so the dialog has the new reading before
        // its button is pressed.
        for ((angle, label) in listOf(1f to "Capture zero", 21f to "Capture max plus", -19f to "Capture max minus")) {
            sensor.sendAngles(address, angle, 0f)
            idle()
            press(label)
        }
        press("Store")
    }

    /** Renames the row's sensor through the dialog a tap on its label opens. */
    private fun rename(row: android.view.View, label: String) {
        row.findViewById<TextView>(R.id.sensorLabel)!!.performClick()
        find<android.widget.EditText>(dialogView()).first().setText(label)
        positive()
    }

    private fun press(label: String) {
        // Fails with NoSuchElementException if no button in the latest dialog has exactly this
        // label.
        find<android.widget.Button>(dialogView()).first { it.text == label }.performClick()
        idle()
    }

    @Test
    fun slotOfferedAfterCalibrationThenRenamedLoadedAndDeleted() {
        val address = "AA:BB:CC:DD:EE:41"
        val activity = startWithSensor(address, "RJB6 1A2B.0041")
        calibrate(activity.binding.sensorList.getChildAt(0), address)
        // Storing a calibration offers to save the current measurements as a slot, and the name
        // typed here becomes the slot's name.
        assertTrue(allText(dialogView()).contains("Save the current measurements as a slot?"))
        find<android.widget.EditText>(dialogView()).first().setText("Bench")
        positive()
        activity.binding.slotsButton.performClick()
        idle()
        // The slot list shows the name and the count of surfaces it holds, one here.
        assertTrue(allText(dialogView()).contains("Bench\n1 surface"))
        press("Rename")
        find<android.widget.EditText>(dialogView()).first().setText("Wing")
        positive()
        press("Load")
        // Loading a slot puts its name on the slots button, and deleting the last slot returns the
        // button to "Slots".
        assertEquals("Slot: Wing", activity.binding.slotsButton.text.toString())
        activity.binding.slotsButton.performClick()
        idle()
        press("Delete")
        positive()
        assertTrue(allText(dialogView()).contains("No saved slots."))
        assertEquals("Slots", activity.binding.slotsButton.text.toString())
    }

    /** The catalogue carries no throw rows yet, so a calibrated surface has no scale and export stops here. */
    @Test
    fun exportOfMeasuredSurfacesWithoutPublishedThrowsHasNothingToWrite() {
        val model = ModelTable.MODELS.first()
        app.getSharedPreferences("rjb6_sensors", 0).edit().putString("model_id", model.id).commit()
        val address = "AA:BB:CC:DD:EE:51"
        val activity = startWithSensor(address, "RJB6 1A2B.0051")
        val row = activity.binding.sensorList.getChildAt(0)
        // The row is named "Aileron left" before calibrating, and the slot offer that follows is
        // declined with the negative button.
        rename(row, "Aileron left")
        calibrate(row, address)
        latestDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        activity.binding.exportButton.performClick()
        idle()
        // The dialog's title, message and button texts are read as one joined string.
        assertEquals("Nothing to write | No calibrated surface has a scale to write. | Done", allText(dialogView()))
    }

    @Test
    fun linksAndInviteOpenTheirIntents() {
        val activity = start()
        fun tap(label: String) = find<TextView>(activity.binding.root).single { it.text == label && it.isShown }.performClick()
        // No visible button may be blank.
        assertTrue(find<android.widget.Button>(activity.binding.root).none { it.isShown && it.text.isBlank() })
        tap("Home")
        tap("Export model file")
        // Exporting with no plane chosen only shows a toast.
        assertEquals("Select a plane first", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // Each link must start an ACTION_VIEW intent carrying exactly its expected address.
        for ((link, url) in listOf("Aeromura app on Google Play" to "https://play.google.com/store/apps/details?id=com.brainworx.aeromura",
                "Sensor setup thread on RCGroups" to "https://www.rcgroups.com/forums/showthread.php?1000000-sensor-setup-thread")) {
            tap(link)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(android.content.Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        tap("SkyPark Pro group on Facebook")
        assertEquals(android.content.Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        // The mail link uses ACTION_SENDTO with a mailto address instead.
        tap("Mail the manufacturer: ask them to publish the throws of their models")
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@vendor.example", mail.dataString)
    }

    @Test
    fun sensorRenamedDeletedAndRestored() {
        val address = "AA:BB:CC:DD:EE:61"
        val activity = startWithSensor(address, "RJB6 1A2B.0061")
        val row = activity.binding.sensorList.getChildAt(0)
        rename(row, "Rudder")
        assertEquals("Rudder", row.findViewById<TextView>(R.id.sensorLabel)!!.text.toString())
        row.findViewById<android.view.View>(R.id.deleteButton)!!.performClick()
        idle()
        // Deleting removes the row at once, and the sensor is then listed under deleted sensors
        // with its name and address.
        assertEquals(0, activity.binding.sensorList.childCount)
        activity.binding.slotsButton.performClick()
        idle()
        press("Deleted sensors")
        assertTrue(allText(dialogView()).contains("Rudder\n$address"))
        press("Restore")
        // After the restore, the sensor shows up again only once it advertises, and it keeps the
        // name it had.
        sensor.advertise(address, "RJB6 1A2B.0061")
        idle()
        assertEquals("Rudder", allText(activity.binding.sensorList).substringBefore(" |"))
    }

    @Test
    fun brandDropdownListsThatBrandAndSurfaceButtonCyclesTheTarget() {
        val activity = start()
        // Position 0 of the dropdown is skipped as not a brand, so brand indexes are shifted by
        // one when selecting.
        val brands = (1 until activity.binding.brandDropdown.adapter.count).map { activity.binding.brandDropdown.adapter.getItem(it).toString() }
        // The brand with the fewest models keeps the list short.
        val brand = brands.minBy { b -> ModelTable.MODELS.count { it.brand == b } }
        activity.binding.brandDropdown.setSelection(brands.indexOf(brand) + 1)
        idle()
        val list = find<android.widget.ListView>(dialogView()).first()
        // The list holds the brand's models plus two extra rows. Position 1 is clicked, and the
        // test checks only that the saved model belongs to that brand.
        assertEquals(ModelTable.MODELS.count { it.brand == brand } + 2, list.adapter.count)
        list.performItemClick(null, 1, 1)
        idle()
        positive()
        val model = ModelTable.byId(app.getSharedPreferences("rjb6_sensors", 0).getString("model_id", null))!!
        assertEquals(brand, model.brand)
        // The target starts on ailerons, and the surface button moves it to the elevator.
        assertTrue(activity.binding.targetText.text.startsWith("${model.name} — Ailerons"))
        activity.binding.surfaceButton.performClick()
        assertEquals("Surface: Elevator", activity.binding.surfaceButton.text.toString())
        assertTrue(activity.binding.targetText.text.startsWith("${model.name} — Elevator"))
    }
}
