/*
 * Drives the app's one screen: BleClient reports sensors through the Listener callbacks, and each
 * device address gets one SensorUi, one on-screen row and a share in a live differential between
 * the first two connected sensors. Labels, display modes and three-point calibrations (zero, max
 * +, max −) are kept per address in one SharedPreferences file, together with the plane, the
 * surface, ignored addresses and saved measurement slots. Exports start at askToBuildExport, which
 * picks live calibrations or a slot, then go through showExportRadioPicker and a radio-specific
 * build dialog to a do*Export method. That method checks the bundled template's SHA-256, builds
 * the file and writes it to Downloads.
 */
package com.bratevel.rjb6angle

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.bratevel.rjb6angle.databinding.ActivityMainBinding
import com.bratevel.rjb6angle.databinding.ItemSensorBinding
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * Main screen: lists each sensor with its label, connection state and live angle, and offers
 * the brand and favourite-plane links used to pick a plane model.
 */
class MainActivity : AppCompatActivity(), BleClient.Listener {

    /**
     * Constants and helpers shared by every instance. betaDisclaimerAccepted lives here so it
     * outlasts activity recreation for as long as the process runs, unlike the instance fields
     * below.
     */
    companion object {
        /**
         * Thresholds for oneSidedDeflection, in degrees of deflection from zero. A side counts as
         * not moving at or below 1.0 and as clearly moving at or above 10.0.
         */
        private const val CAL_ONE_SIDED_NEAR_ZERO_DEG = 1.0f
        private const val CAL_ONE_SIDED_SUBSTANTIAL_DEG = 10.0f
        /**
         * Each prefix is joined with a sensor address, so every sensor gets its own max −, max +
         * and zero entry in the same preferences file.
         */
        private const val KEY_CAL_MAXMINUS_PREFIX = "cal_maxminus_"
        private const val KEY_CAL_MAXPLUS_PREFIX = "cal_maxplus_"
        private const val KEY_CAL_ZERO_PREFIX = "cal_zero_"
        /**
         * KEY_EXPORT_SLOT remembers the slot typed in showExportBuildDialog and
         * KEY_EXPORT_SLOT_JETI the one typed in the JetiExport dialog. They are kept apart because
         * their valid ranges differ: 1..999 and 1..9999.
         */
        private const val KEY_EXPORT_SLOT = "export_slot"
        private const val KEY_EXPORT_SLOT_JETI = "export_slot_jeti"
        /**
         * The label and mode prefixes are joined with an address like the calibration keys.
         * KEY_MODEL and KEY_SURFACE each hold a single value for the whole app.
         */
        private const val KEY_LABEL_PREFIX = "label_"
        private const val KEY_MODEL = "model_id"
        private const val KEY_MODE_PREFIX = "axis_"
        private const val KEY_SURFACE = "surface"
        /**
         * Name of the SharedPreferences file that holds everything this activity persists.
         */
        private const val PREFS_NAME = "rjb6_sensors"
        /**
         * Opened by the link texts set up in onCreate through openUrl. The thread URL passes
         * through ifBlank, so a blank value becomes null and openUrl then does nothing.
         */
        private const val RCGROUPS_THREAD_URL = "https://www.rcgroups.com/forums/showthread.php?1000000-sensor-setup-thread"
        private val SKYPARK_GROUP_URL = "https://www.facebook.com/groups/000000000000000/"

        // Session-scoped: the beta disclaimer is shown until accepted once in this process.
        private var betaDisclaimerAccepted: Boolean = false

        /**
         * Keys for the remembered export radio, the JSON-encoded slot list, the loaded slot id,
         * the set of deleted addresses, and the label remembered at deletion (prefix plus
         * address).
         */
        private const val PREF_EXPORT_RADIO = "export_radio"
        private const val PREF_MEASUREMENT_SLOTS = "measurement_slots_v1"
        private const val PREF_ACTIVE_SLOT_ID = "active_slot_id"
        private const val PREF_IGNORED_ADDRESSES = "ignored_addresses"
        private const val PREF_IGNORED_LABEL_PREFIX = "ignored_label_"
        /**
         * Parses the slot field used by the JetiExport dialog: trimmed digits in 1..9999,
         * otherwise null. Example: " 0042 " gives 42, while "0", "10000", an empty field and
         * non-digits all give null.
         */
        private fun parsedSlot(input: EditText): Int? =
            input.text.toString().trim().toIntOrNull()?.takeIf { it in 1..9999 }

        /**
         * A trimmed, non-empty name is accepted only if JetiExport.exportFileName returns a file
         * name for it. The slot is parsed as well but falls back to JetiExport.DEFAULT_SLOT while
         * invalid, so a bad slot never makes the name itself look invalid.
         */
        private fun parsedName(nameInput: EditText, slotInput: EditText): String? =
            nameInput.text.toString().trim().takeIf {
                it.isNotEmpty() && JetiExport.exportFileName(parsedSlot(slotInput) ?: JetiExport.DEFAULT_SLOT, it) != null
            }
    }

    /**
     * Created in onCreate with this activity as its listener; all sensor data arrives through
     * onStatus and onSensorsChanged.
     */
    private lateinit var bleClient: BleClient
    lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences

    /**
     * sensorUi has one entry per address seen this session, in first-seen order, and entries stay
     * after their row is dropped, so label, mode and calibration remain in memory. rowBindings
     * holds only addresses with a row on screen now, which is why the calibration counts use its
     * keys.
     */
    private val sensorUi = linkedMapOf<String, SensorUi>()
    private val rowBindings = linkedMapOf<String, ItemSensorBinding>()
    /**
     * A null selectedModelId means no plane is chosen. lastLiveDiff and peakDiff are written by
     * refreshDifferential, and peakPairKey records which pair of addresses the peak belongs to.
     */
    private var selectedModelId: String? = null
    private var lastLiveDiff: Float? = null
    private var peakDiff: Float? = null
    /**
     * Lets maybeOfferSlotSave show its dialog only once. It is cleared when a new sensor appears
     * or a calibration is cleared.
     */
    private var slotOfferShown = false
    private var peakPairKey: String? = null
    /**
     * Set when the user answers yes in askAllSurfacesSensored. A newly seen sensor sets it back to
     * false, so the question is asked again.
     */
    private var surfacesConfirmed = false
    private var selectedSurface = ModelSurface.AILERONS

    // Expanded state of the collapsible setup sections.
    private var setupCoreExpanded = false
    private var setupJetiExpanded = false
    private var setupCockpitExpanded = false
    private var setupSpektrumExpanded = false

    // Calibration dialog state.
    private var calDialog: AlertDialog? = null
    private var calDialogButtonDefaultTextColors: ColorStateList? = null
    private var calDialogButtonDefaultTint: ColorStateList? = null
    private var calDialogHint: TextView? = null
    /**
     * Fallback hint colour, used until showCalibrationDialog replaces it with the theme's
     * secondary text colour.
     */
    private var calDialogHintDefaultColor: Int = 0xFF888888.toInt()
    private var calDialogLive: TextView? = null
    private var calDialogLiveLabel: TextView? = null
    private var calDialogMinus: Button? = null
    private var calDialogPlane: TextView? = null
    private var calDialogPlus: Button? = null
    private var calDialogStore: Button? = null
    private var calDialogUi: SensorUi? = null
    private var calDialogValues: TextView? = null
    private var calDialogZero: Button? = null
    /**
     * calStage* hold raw readings captured in the open dialog but not yet stored. The store button
     * copies them into SensorUi, and the dismiss listener clears them along with the view
     * references above.
     */
    private var calStageMinus: Float? = null
    private var calStagePlus: Float? = null
    private var calStageZero: Float? = null

    /** The saved measurement slots and the active slot, if any. */
    private var savedSlots: MutableList<MeasurementSlot> = mutableListOf()
    /**
     * Points into savedSlots by id. activeSlot returns null once the id no longer matches any
     * slot.
     */
    private var activeSlotId: String? = null
    /**
     * Resolved lazily on first use. It is null on devices without a Bluetooth adapter, which
     * maybeStartBle reports in the status text.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    /** Device addresses the BLE client is told to ignore. */
    private var ignoredAddresses: MutableSet<String> = mutableSetOf()

    /**
     * Holds the back-press interceptor installed while the disclaimer is shown; the accept button
     * disables it.
     */
    private var betaDisclaimerBackCallback: OnBackPressedCallback? = null

    /**
     * Result of the system enable-Bluetooth request. Whatever the outcome, maybeStartBle runs
     * again and re-checks whether the adapter is now on.
     */
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { maybeStartBle() }

    /**
     * BLE starts only when every requested permission was granted. A single denial leaves the
     * status text on the denied message.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.all { it }) {
            maybeStartBle()
        } else {
            binding.statusText.text = getString(R.string.status_permission_denied)
        }
    }

    /**
     * Order matters here. The binding is inflated before any view is touched, and prefs and
     * bleClient exist before slot and model state is read. refreshTarget runs only after
     * selectedModelId and selectedSurface are restored, so the first render shows them.
     * Permissions are requested last, and only if the disclaimer was already accepted in this
     * process.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Session-scoped disclaimer: shown this launch unless already accepted earlier this session.
        if (betaDisclaimerAccepted) {
            // Accepted earlier this session: start with the disclaimer hidden.
            binding.betaDisclaimer.visibility = View.GONE
        } else {
            binding.betaDisclaimer.visibility = View.VISIBLE
            // The callback is registered with this activity as lifecycle owner, so it goes away
            // when the activity is destroyed. While it is enabled it consumes every back press.
            val backCallback = object : OnBackPressedCallback(true) {
                // Back is swallowed while the disclaimer is waiting to be accepted.
                override fun handleOnBackPressed() = Unit
            }
            betaDisclaimerBackCallback = backCallback
            onBackPressedDispatcher.addCallback(this, backCallback)
            // Accepting records the flag for the process, hides the overlay, gives back normal
            // back handling, and only then starts the permission and BLE sequence.
            binding.betaDisclaimerButton.setOnClickListener {
                betaDisclaimerAccepted = true
                binding.betaDisclaimer.visibility = View.GONE
                backCallback.isEnabled = false
                requestPermissionsIfNeeded()
            }
        }

        // MODE_PRIVATE keeps the file private to this app.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        bleClient = BleClient(this, this)
        ignoredAddresses = loadIgnoredAddresses()
        // The ignored set is handed to the client right after it is created, before BLE is started
        // in onResume or after the disclaimer.
        bleClient.setIgnoredAddresses(ignoredAddresses)

        // The brand links, the brand spinner and the favourites are built once, from the static
        // ModelTable.
        refreshBrandsText()
        setupHomeBrandDropdown()
        refreshFavoritesText()
        binding.aeromuraLinkText.setOnClickListener {
            openUrl("https://play.google.com/store/apps/details?id=com.brainworx.aeromura")
        }
        binding.skyparkLinkText.setOnClickListener { openUrl(SKYPARK_GROUP_URL) }
        binding.rcgroupsLinkText.setOnClickListener { openUrl(RCGROUPS_THREAD_URL.ifBlank { null }) }
        // Home clears the selection in memory and in prefs, then rerenders; with no model,
        // refreshTarget hides every plane-specific view. Finally the screen scrolls to the top.
        binding.homeButton.setOnClickListener {
            selectedModelId = null
            prefs.edit { remove(KEY_MODEL) }
            refreshTarget()
            binding.mainScroll.smoothScrollTo(0, 0)
        }

        // Tap resets the peak to the magnitude of the current live value.
        binding.differentialText.setOnClickListener {
            // Example: a live value of −4.5 sets the peak to 4.5. With no live value the peak
            // becomes null and shows the no-value text until the next reading.
            peakDiff = lastLiveDiff?.let { kotlin.math.abs(it) }
            refreshDifferential()
        }

        // Restore the selected plane.
        val savedId = prefs.getString(KEY_MODEL, null)
        // A saved id that ModelTable no longer knows is dropped, so the app falls back to no
        // selection rather than keeping an id that resolves to nothing.
        selectedModelId = if (savedId != null && ModelTable.byId(savedId) != null) savedId else null

        // valueOf throws IllegalArgumentException for a stored name that is not a ModelSurface
        // constant, and the catch then falls back to ailerons.
        selectedSurface = try {
            ModelSurface.valueOf(prefs.getString(KEY_SURFACE, null) ?: "AILERONS")
        } catch (e: IllegalArgumentException) {
            ModelSurface.AILERONS
        }

        // Each button runs its own checks first: the surfaces question before the picker, and
        // plane and calibration resolution before export.
        binding.modelButton.setOnClickListener { askForPlaneWithSurfacesCheck() }
        binding.exportButton.setOnClickListener { askToBuildExport() }
        // Load persisted slots and restore the active one if it still exists.
        savedSlots = loadSlots().toMutableList()
        // The saved active id is kept only if a loaded slot still has it. Otherwise activeSlotId
        // stays null, while the old id stays in prefs until setActiveSlot next writes.
        activeSlotId = prefs.getString(PREF_ACTIVE_SLOT_ID, null)?.takeIf { id -> savedSlots.any { it.id == id } }
        binding.slotsButton.setOnClickListener { showSlotManager() }
        refreshSlotsButton()
        // Both links read the model at click time, so they follow the current selection; openUrl
        // ignores a null URL.
        binding.shopLinkText.setOnClickListener {
            val model = ModelTable.byId(selectedModelId)
            openUrl(model?.shopUrl)
        }
        binding.manufacturerLinkText.setOnClickListener {
            val model = ModelTable.byId(selectedModelId)
            openUrl(model?.manufacturerUrl)
        }
        // Each header flips its own flag and calls refreshTarget, which redraws the header arrow
        // and shows or hides the setup text.
        binding.setupCoreHeaderText.setOnClickListener {
            setupCoreExpanded = !setupCoreExpanded
            refreshTarget()
        }
        binding.setupJetiHeaderText.setOnClickListener {
            setupJetiExpanded = !setupJetiExpanded
            refreshTarget()
        }
        binding.setupCockpitHeaderText.setOnClickListener {
            setupCockpitExpanded = !setupCockpitExpanded
            refreshTarget()
        }
        binding.setupSpektrumHeaderText.setOnClickListener {
            setupSpektrumExpanded = !setupSpektrumExpanded
            refreshTarget()
        }
        // Opens the phone's mail app.
        binding.manufacturerInviteText.setOnClickListener {
            // A SENDTO intent with a mailto URI matches only mail apps.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example"))
            // No crash or visible feedback if no mail app is installed — just nothing happens.
            runCatching { startActivity(intent) }
        }

        // Cycle through every surface type on each tap.
        binding.surfaceButton.setOnClickListener {
            // Moves to the next constant in declaration order, wrapping at the end. With N
            // surfaces, index N−1 becomes (N−1+1) % N = 0, the first one. The choice is persisted
            // before the rerender.
            val all = ModelSurface.values()
            selectedSurface = all[(all.indexOf(selectedSurface) + 1) % all.size]
            prefs.edit { putString(KEY_SURFACE, selectedSurface.name) }
            refreshTarget()
        }

        refreshTarget()
        // Only touch Bluetooth permissions once the session disclaimer has been acknowledged.
        if (betaDisclaimerAccepted) requestPermissionsIfNeeded()
    }
    /**
     * Every return to the foreground retries BLE. maybeStartBle itself returns early until the
     * disclaimer is accepted and permissions are granted.
     */
    override fun onResume() {
        super.onResume()
        maybeStartBle()
    }

    /**
     * BLE stops whenever the activity leaves the foreground and is restarted by onResume. The
     * status text is overwritten so it doesn't show a stale connection state.
     */
    override fun onPause() {
        super.onPause()
        // Stop BLE while backgrounded.
        bleClient.stop()
        binding.statusText.text = getString(R.string.status_paused)
    }

    override fun onDestroy() {
        super.onDestroy()
        bleClient.stop()
    }

    // --- Listener callbacks ---

    override fun onStatus(status: String) {
        binding.statusText.text = status
    }

    /**
     * Called with the full current sensor list each time. The pass creates or updates a SensorUi
     * and a row for every address that isn't ignored. It then removes rows whose address was
     * absent or ignored, and reorders the rest by label. Removed sensors keep their SensorUi
     * entry.
     */
    override fun onSensorsChanged(sensors: List<BleClient.SensorSnapshot>) {
        val seen = LinkedHashSet<String>()

        // index counts every snapshot, ignored ones included.
        for ((index, s) in sensors.withIndex()) {
            if (s.address in ignoredAddresses) continue

            seen.add(s.address)
            // A sensor that wasn't known before resets the surface confirmation and slot offer.
            val isNewSensor = s.address !in sensorUi
            // The first time an address appears, its persisted label, mode and calibration are
            // loaded. Later snapshots reuse the same SensorUi, so changes the user made in memory
            // are not overwritten.
            val ui = sensorUi.getOrPut(s.address) {
                // Saved label first, otherwise a default one built from the index and suffix.
                SensorUi(
                    s.address,
                    s.suffix,
                    loadLabel(s.address) ?: defaultLabel(index, s.suffix),
                    loadMode(s.address)
                ).also { calibration -> loadCalibration(calibration) }
            }
            // A new sensor cancels the user's earlier answer that every surface has a sensor. It
            // also lets the save-slot offer appear again once all listed sensors are calibrated.
            if (isNewSensor) {
                surfacesConfirmed = false
                slotOfferShown = false
            }
            // Only the connection state and the raw angles come from the snapshot; label, mode and
            // calibration belong to SensorUi.
            ui.state = s.state
            ui.lastRawX = s.xDegrees
            ui.lastRawY = s.yDegrees

            // Rows are inflated once per address and wired with listeners that capture this
            // SensorUi. After that, refreshRow only updates their contents.
            var row = rowBindings[s.address]
            if (row == null) {
                row = ItemSensorBinding.inflate(layoutInflater, binding.sensorList, false)
                wireRow(row, ui)
                binding.sensorList.addView(row.root)
                rowBindings[s.address] = row
            }
            refreshRow(row, ui)
        }

        // Drop rows for sensors that are no longer reported or are ignored.
        val gone = rowBindings.keys - seen
        // This is a set difference of keys: an address that has a row but was missing from this
        // pass, or was skipped as ignored, loses its row. A deleted sensor therefore disappears on
        // the first callback after deleteSensor.
        for (address in gone) {
            binding.sensorList.removeView(rowBindings[address]?.root)
            rowBindings.remove(address)
        }

        // Keep the list sorted by label (case-insensitive), then by address.
        // Each row is removed and re-appended in sorted order.
        val sorted = rowBindings.entries.sortedWith(
            compareBy<MutableMap.MutableEntry<String, ItemSensorBinding>> {
                sensorUi[it.key]?.label?.lowercase(Locale.getDefault()) ?: ""
            }.thenBy { it.key })
        // Removing and re-adding appends each row at the end, so after the loop the children
        // follow the sorted order. Example: "alpha" at address A, "Alpha" at C and "beta" at B end
        // up in the order A, C, B. The two lowercased labels tie, and the address breaks the tie.
        for ((_, row) in sorted) {
            binding.sensorList.removeView(row.root)
            binding.sensorList.addView(row.root)
        }

        // The empty-state text shows only when no row is left. The differential and target text
        // are recomputed once more after the whole pass.
        binding.emptyText.visibility = if (rowBindings.isEmpty()) View.VISIBLE else View.GONE
        refreshDifferential()
        refreshTarget()
    }

    /**
     * Sensors known this session minus the ignored ones, in first-seen order. This order, not the
     * sorted on-screen order, decides which sensor wins a surface in exports and which pair feeds
     * the differential.
     */
    private fun visibleSensorUis(): List<SensorUi> =
        sensorUi.values.filter { it.address !in ignoredAddresses }

    /**
     * Sets a row's listeners once per inflated row. The mode toggle looks the row up in
     * rowBindings at click time and refreshes whatever row is bound to this address then.
     */
    private fun wireRow(row: ItemSensorBinding, ui: SensorUi) {
        row.sensorLabel.setOnClickListener { showRenameDialog(ui) }

        // Tapping the angle value, the axis letter or either of the two values cycles
        // the display mode X -> Y -> both -> X.
        val toggle = View.OnClickListener {
            // The new mode is saved per address before the redraw, so loadMode restores it the
            // next time this address is first seen.
            ui.mode = when (ui.mode) {
                DisplayMode.X -> DisplayMode.Y
                DisplayMode.Y -> DisplayMode.BOTH
                DisplayMode.BOTH -> DisplayMode.X
            }
            saveMode(ui)
            rowBindings[ui.address]?.let { refreshRow(it, ui) }
        }
        row.angleValue.setOnClickListener(toggle)
        row.axisLabel.setOnClickListener(toggle)
        row.bothXValue.setOnClickListener(toggle)
        row.bothYValue.setOnClickListener(toggle)
        row.angleValue.contentDescription = getString(R.string.axis_toggle_hint)
        row.axisLabel.contentDescription = getString(R.string.axis_toggle_hint)
        row.bothXValue.contentDescription = getString(R.string.axis_toggle_hint)
        row.bothYValue.contentDescription = getString(R.string.axis_toggle_hint)
        row.sensorLabel.contentDescription = getString(R.string.rename_hint_label)
        row.calibrateButton.setOnClickListener { showCalibrationDialog(ui) }
        row.calibrateButton.contentDescription = getString(R.string.calibrate_button)
        row.deleteButton.setOnClickListener { deleteSensor(ui) }
        row.deleteButton.contentDescription = getString(R.string.sensor_delete_button)
    }

    /**
     * Fills a row from its SensorUi. DISCONNECTED is shown with the reconnecting text. BOTH mode
     * hides the single value and axis letter and shows both values; the other modes show only
     * their axis. The method also refreshes the differential, the target text and an open
     * calibration dialog for this sensor, so one call updates every view that depends on the
     * sensor.
     */
    private fun refreshRow(row: ItemSensorBinding, ui: SensorUi) {
        row.sensorLabel.text = ui.label
        row.sensorState.text = when (ui.state) {
            BleClient.SensorState.CONNECTED -> getString(R.string.sensor_state_connected)
            BleClient.SensorState.CONNECTING -> getString(R.string.sensor_state_connecting)
            BleClient.SensorState.DISCONNECTED -> getString(R.string.sensor_state_reconnecting)
        }
        // A missing reading shows the no-value text instead of a number.
        val xText = displayValue(ui.lastRawX)
        val yText = displayValue(ui.lastRawY)
        when (ui.mode) {
            DisplayMode.X -> {
                row.angleValue.visibility = View.VISIBLE
                row.axisLabel.visibility = View.VISIBLE
                row.bothValues.visibility = View.GONE
                row.axisLabel.text = getString(R.string.x_label)
                row.angleValue.text = xText
            }
            DisplayMode.Y -> {
                row.angleValue.visibility = View.VISIBLE
                row.axisLabel.visibility = View.VISIBLE
                row.bothValues.visibility = View.GONE
                row.axisLabel.text = getString(R.string.y_label)
                row.angleValue.text = yText
            }
            DisplayMode.BOTH -> {
                row.angleValue.visibility = View.GONE
                row.axisLabel.visibility = View.GONE
                row.bothValues.visibility = View.VISIBLE
                row.bothXValue.text = "X $xText"
                row.bothYValue.text = "Y $yText"
            }
        }
        val summary = calibrationSummaryText(ui)
        if (summary == null) {
            row.calibrationSummary.visibility = View.GONE
        } else {
            row.calibrationSummary.text = summary
            row.calibrationSummary.visibility = View.VISIBLE
        }
        // The calibration dialog (if open for this sensor) needs to see fresh values --
        // refresh it alongside the row itself.
        if (calDialogUi === ui) updateCalibrationDialog(ui)
        refreshDifferential()
        refreshTarget()
    }

    /**
     * Puts the three hard-coded names first, in their fixed order and only if present, then every
     * other brand alphabetically. Example: with a preferred list [P1, P2, P3] and input [Zeta, P2,
     * Acme], the result is [P2, Acme, Zeta].
     */
    private fun orderedBrands(brands: List<String>): List<String> {
        val PREFERRED_PREFIX = listOf("Multiplex", "Robbe", "FlightComp")
        val others = brands.filter { it !in PREFERRED_PREFIX }.sorted()
        return PREFERRED_PREFIX.filter { it in brands } + others
    }

    /**
     * Builds a two-line clickable string: three named brands, where present, on the first line and
     * every other brand on the second, separated by bullets. Each name's start and end offsets are
     * recorded while appending. A ClickableSpan over each range then opens the model picker
     * filtered to that brand.
     */
    private fun refreshBrandsText() {
        val orderedBrands = orderedBrands(ModelTable.MODELS.map { it.brand }.distinct())
        val primaryBrands = orderedBrands.filter { it == "Multiplex" || it == "Robbe" || it == "Samba" }
        val secondaryBrands = orderedBrands.filter { it !in primaryBrands }
        val sb = StringBuilder("Brands included: ")

        data class Link(val start: Int, val end: Int, val brand: String)
        val links = mutableListOf<Link>()
        var first = true

        // The separator is appended before the name and start is taken after it, so each span
        // covers only the brand text.
        for (brand in primaryBrands) {
            if (!first) sb.append(" • ")
            val start = sb.length

            sb.append(brand)
            links.add(Link(start, sb.length, brand))
            first = false
        }

        // first is reset so the second line doesn't begin with a separator. The line break is
        // added only when there are secondary brands.
        first = true
        if (secondaryBrands.isNotEmpty()) {
            sb.append("\n")

            for (brand in secondaryBrands) {
                if (!first) sb.append(" • ")
                val start = sb.length

                sb.append(brand)
                links.add(Link(start, sb.length, brand))
                first = false
            }
        }

        val spannable = SpannableString(sb.toString())
        for (link in links) {
            // Two brand names get their own colours; every other brand uses the same green.
            val color = when (link.brand) {
                "Multiplex" -> "#FF7A00"
                "Robbe" -> "#E30613"
                else -> "#4CAF50"
            }

            spannable.setSpan(
                object : ClickableSpan() {

                    override fun onClick(widget: View) {
                        showModelDropdown(link.brand)
                    }

                    // Sets the link colour and underline. super is called first, so other paint
                    // settings from the TextView are kept.
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = Color.parseColor(color)
                        ds.isUnderlineText = true
                    }

                },
                link.start,
                link.end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // The same two names are drawn 15% larger. Both spans cover the same range, so size
            // and colour combine.
            if (link.brand == "Multiplex" || link.brand == "Robbe") {
                spannable.setSpan(
                    RelativeSizeSpan(1.15f),
                    link.start,
                    link.end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

        }

        binding.brandsText.text = spannable
        // Without LinkMovementMethod the ClickableSpans would never receive taps.
        binding.brandsText.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Adapter position 0 is a prompt entry. The listener is given the brand list without it.
     */
    private fun setupHomeBrandDropdown() {
        val brands = orderedBrands(ModelTable.MODELS.map { it.brand }.distinct())
        binding.brandDropdown.adapter = MainActivitySetupHomeBrandDropdownAdapter1(this, listOf("Choose a brand…") + brands)
        binding.brandDropdown.onItemSelectedListener = MainActivitySetupHomeBrandDropdown1(brands, this)
    }

    /**
     * Lists top-pick models sorted by name, and each name is a link that selects that plane. The
     * surfaces question comes first whenever needsSurfacesCheck is true. The whole text is hidden
     * when there are no top picks.
     */
    private fun refreshFavoritesText() {

        val favorites = ModelTable.MODELS
            .filter { it.isTopPick }
            .sortedBy { it.name }

        if (favorites.isEmpty()) {
            binding.favoritesText.visibility = View.GONE
            return
        }

        binding.favoritesText.visibility = View.VISIBLE

        val prefix = "Pilot Example favorite planes: "
        val text = prefix + favorites.joinToString(" • ") { it.name }
        val spannable = SpannableString(text)
        // Spans are placed with a running offset. Example: with prefix length P and the names
        // Alpha and Beta, Alpha covers P..P+5. start then moves to P+5+3 = P+8, past the
        // three-character separator, so Beta covers P+8..P+12.
        var start = prefix.length
        for (picked in favorites) {

            val end = start + picked.name.length
            spannable.setSpan(
                object : ClickableSpan() {

                    override fun onClick(widget: View) {
                        if (needsSurfacesCheck()) askAllSurfacesSensored {
                            confirmModelSelection(picked.id)
                        } else {
                            confirmModelSelection(picked.id)
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = Color.parseColor("#4CAF50")
                        ds.isUnderlineText = true
                    }
                },
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            start = end + 3 // " • "
        }

        binding.favoritesText.text = spannable

        binding.favoritesText.movementMethod =
            LinkMovementMethod.getInstance()
    }

    /**
     * Asks for confirmation before saving the plane; an unknown id returns silently. After
     * confirming, the export flow is offered straight away if there is a complete live calibration
     * or a loaded slot. Otherwise only the selection changes.
     */
    private fun confirmModelSelection(modelId: String) {

        val mt = ModelTable.byId(modelId) ?: return

        AlertDialog.Builder(this)
            .setTitle(R.string.confirm_plane_title)
            .setMessage(
                getString(
                    R.string.confirm_plane_message,
                    mt.name
                )
            )
            .setPositiveButton(R.string.confirm_plane_confirm) { _, _ ->
                selectedModelId = mt.id
                prefs.edit().putString(KEY_MODEL, selectedModelId).apply()
                refreshTarget()
                if (exportCalibrations().isNotEmpty() ||
                    activeSlot() != null) {
                    askToBuildExport()
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /**
     * No stored value, or a name that runCatching around valueOf rejects, gives null. The radio
     * picker then starts with no item checked.
     */
    private fun loadExportRadio(): ExportRadio? =
        prefs.getString(PREF_EXPORT_RADIO, null)?.let { runCatching { ExportRadio.valueOf(it) }.getOrNull() }

    private fun saveExportRadio(r: ExportRadio) {
        prefs.edit().putString(PREF_EXPORT_RADIO, r.name).apply()
    }

    /**
     * Per-surface scales for export. Only surfaces whose sensor has all three
     * calibration values (max+, max− and zero) are included; when several
     * sensors map to the same surface, the first one wins.
     */
    private fun exportCalibrations(): Map<ModelSurface, CockpitSxExport.SurfaceScale> {
        val out = LinkedHashMap<ModelSurface, CockpitSxExport.SurfaceScale>()
        for (ui in visibleSensorUis()) {
            if (ui.calMaxPlus == null || ui.calMaxMinus == null || ui.calZero == null) continue
            val surface = surfaceForLabel(ui.label) ?: continue
            if (surface in out) continue
            // The scales come from the selected model's factoryScales. With no model selected both
            // are null, and exportSummaryLines reports that as the no-factory line. The third
            // value, the factory text, isn't needed here.
            val (msPos, msNeg, _) = calibrationScale(ui)
            out[surface] = CockpitSxExport.SurfaceScale(msPos, msNeg)
        }
        return out
    }

    /**
     * Two decimals with a fixed US locale, so a decimal point is used whatever the device
     * language. Example: 1.236 gives "1.24", and null gives a dash.
     */
    private fun fmtScale(v: Float?): String =
        if (v == null) "—" else "%.2f".format(Locale.US, v)

    /**
     * User-facing per-surface export summary. Surfaces without a scale use the
     * slot line when [fromSlot] is true, otherwise the full-throw line.
     */
    private fun exportSummaryLines(
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        fromSlot: Boolean = false,
    ): String {
        // Always exactly four lines in this fixed order. Any other surface in calibrations is not
        // listed.
        val surfaces = listOf(ModelSurface.AILERONS, ModelSurface.FLAPS,
            ModelSurface.ELEVATOR, ModelSurface.RUDDER)
        return surfaces.joinToString("\n") { surface ->
            val s = calibrations[surface]
            when {
                s == null -> getString(
                    if (fromSlot) R.string.export_line_slot_factory
                    else R.string.export_line_full_throw,
                    surface.label)
                // A scale with both sides null gets the no-factory line; otherwise a single
                // missing side prints as a dash.
                s.scalePlus == null && s.scaleMinus == null ->
                    getString(R.string.export_line_no_factory, surface.label)
                else -> getString(R.string.export_line_scaled, surface.label,
                    fmtScale(s.scalePlus), fmtScale(s.scaleMinus))
            }
        }
    }

    // ----- measurement slots -----

    private fun loadSlots(): List<MeasurementSlot> =
        prefs.getString(PREF_MEASUREMENT_SLOTS, null)?.let { MeasurementSlots.fromJson(it) }
            ?: emptyList()

    /**
     * Rewrites the whole list. Callers change savedSlots first and then call this.
     */
    private fun saveSlots() {
        prefs.edit().putString(PREF_MEASUREMENT_SLOTS, MeasurementSlots.toJson(savedSlots)).apply()
    }

    /** The loaded slot, or null when nothing is loaded. */

    private fun activeSlot(): MeasurementSlot? {
        val id = activeSlotId ?: return null
        return savedSlots.firstOrNull { it.id == id }
    }

    /**
     * Null clears both memory and prefs. The inner apply is Kotlin's scope function on the editor,
     * and the trailing apply() commits asynchronously. The slots button is then redrawn to show
     * the new state.
     */
    private fun setActiveSlot(slot: MeasurementSlot?) {
        activeSlotId = slot?.id
        prefs.edit().apply {
            if (slot == null) remove(PREF_ACTIVE_SLOT_ID) else putString(PREF_ACTIVE_SLOT_ID, slot.id)
        }.apply()
        refreshSlotsButton()
    }

    /** Reflect the loaded slot on the button so the active set is visible. */
    private fun refreshSlotsButton() {
        val active = activeSlot()
        binding.slotsButton.text = if (active != null)
            getString(R.string.slots_button_loaded, active.name)
        else
            getString(R.string.slots_button)
    }

    /**
     * Snapshot of the visible sensors that have at least one calibrated side
     * (partial one-sided cals are included), one entry per surface.
     */
    private fun collectCurrentMeasurements(): List<SlotEntry> {
        val entries = mutableListOf<SlotEntry>()
        val seenSurface = mutableSetOf<ModelSurface>()
        for (ui in visibleSensorUis()) {
            if (ui.calMaxPlus == null && ui.calMaxMinus == null) continue
            // A sensor qualifies with a max + or a max − reading, even without zero, unlike
            // exportCalibrations, which needs all three. Only mapped surfaces are deduplicated, so
            // every sensor whose label maps to no surface is kept, with surface null.
            val surface = surfaceForLabel(ui.label)
            if (surface != null && surface in seenSurface) continue  // dupes: keep the first
            if (surface != null) seenSurface += surface
            // axis stores the mode name (X, Y or BOTH) and sourceAddress the device address, so
            // the slot records which reading was taken and from which sensor.
            entries += SlotEntry(
                label = ui.label,
                surface = surface,
                maxPlus = ui.calMaxPlus,
                maxMinus = ui.calMaxMinus,
                zero = ui.calZero,
                axis = ui.mode.name,
                sourceAddress = ui.address,
            )
        }
        return entries
    }

    /**
     * Wraps dialog content with 16 dp of side padding and 8 dp top and bottom. Example: at density
     * 2.75, pad is (16 × 2.75).toInt() = 44 px and half of it is 22 px.
     */
    private fun dialogContainer(vararg views: View): LinearLayout {
        val pad = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
            views.forEach { addView(it) }
        }
    }

    /**
     * Name-and-save confirmation. Lists the measured surfaces and warns (never
     * blocks) about one-sided cals, then calls [onDone] once the dialog resolves
     * either way — save, skip, or cancel. With nothing measured, [onDone] is
     * called right away.
     */
    private fun showSaveSlotDialog(onDone: () -> Unit) {
        // The snapshot is taken when the dialog opens, so readings captured after that are not
        // part of the saved slot.
        val entries = collectCurrentMeasurements()
        if (entries.isEmpty()) { onDone(); return }

        // MeasurementSlots builds the default name from the selected plane's name, or from null
        // when no plane is selected.
        val defaultName = MeasurementSlots.defaultName(ModelTable.byId(selectedModelId)?.name)
        val nameField = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(defaultName)
            setSelection(text.length)
        }

        // Measured surfaces, in fixed display order.
        val savedSurfaces = entries.mapNotNull { it.surface }.distinct()
            .sortedBy { listOf(ModelSurface.AILERONS, ModelSurface.FLAPS,
                ModelSurface.ELEVATOR, ModelSurface.RUDDER).indexOf(it) }
        // Surfaces are sorted by their position in the fixed four-item list. A surface outside
        // that list gets index −1 and sorts before them.
        val summary = buildString {
            append(getString(R.string.slots_save_message))
            if (savedSurfaces.isNotEmpty()) {
                append("\n\n")
                append(getString(R.string.slots_save_surfaces,
                    savedSurfaces.joinToString(", ") { it.label }))
            }
            val oneSided = MeasurementSlots.oneSidedSurfaces(entries)
            if (oneSided.isNotEmpty()) {
                append("\n\n")
                append(getString(R.string.slots_save_one_sided,
                    oneSided.joinToString(", ") { it.label }))
            }
        }

        // A blank name falls back to the default name. onDone runs on save, on the negative button
        // and on cancel. A button click dismisses without firing the cancel listener, so onDone
        // runs once per dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.slots_save_title)
            .setView(dialogContainer(
                TextView(this).apply { textSize = 16f; text = summary },
                nameField,
            ))
            .setPositiveButton(R.string.slots_save) { _, _ ->
                val name = nameField.text.toString().trim().ifEmpty { defaultName }
                // The entries captured when the dialog opened are stored. The new slot gets a
                // fresh id and is not made active.
                savedSlots.add(MeasurementSlot(
                    id = MeasurementSlots.newId(),
                    name = name,
                    createdAt = System.currentTimeMillis(),
                    entries = entries,
                ))
                saveSlots()
                Toast.makeText(this, getString(R.string.slots_saved_toast, name),
                    Toast.LENGTH_SHORT).show()
                onDone()
            }
            .setNegativeButton(R.string.slots_not_now) { _, _ -> onDone() }
            .setOnCancelListener { onDone() }
            .show()
    }

    /**
     * Slot manager: loaded-slot header, save-current, unload, the saved list,
     * and access to deleted sensors. Reopens itself after saving.
     */
    private fun showSlotManager() {
        // Rebuilt from scratch on every open, so it always reflects savedSlots and the active
        // slot. Any action that opens another dialog dismisses this one first and passes a
        // callback that reopens it afterwards.
        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        // Declared before the dialog exists so the button listeners built below can dismiss it.
        // They read the variable when clicked, after it is assigned near the end.
        var managerDialog: AlertDialog? = null

        val active = activeSlot()
        root.addView(TextView(this).apply {
            textSize = 16f
            text = if (active != null) getString(R.string.slots_loaded_line, active.name)
            else getString(R.string.slots_no_loaded)
        })

        // Save is disabled when no visible sensor has a max + or max − reading.
        val canSave = collectCurrentMeasurements().isNotEmpty()
        root.addView(Button(this).apply {
            text = getString(R.string.slots_save_current)
            textSize = 16f
            isEnabled = canSave
            setOnClickListener {
                managerDialog?.dismiss()
                showSaveSlotDialog { showSlotManager() }
            }
        })
        if (!canSave) {
            root.addView(TextView(this).apply {
                textSize = 14f
                text = getString(R.string.slots_no_measurements)
            })
        }

        // Explicitly leave the loaded slot.
        if (active != null) {
            root.addView(Button(this).apply {
                text = getString(R.string.slots_unload)
                textSize = 16f
                // Unloading only clears the active id; the slot stays in the list.
                setOnClickListener { managerDialog?.dismiss(); setActiveSlot(null) }
            })
        }

        if (savedSlots.isEmpty()) {
            root.addView(TextView(this).apply {
                textSize = 16f
                setPadding(0, (8 * density).toInt(), 0, 0)
                text = getString(R.string.slots_empty)
            })
        } else {
            // Each row gets a lambda rather than the dialog itself, because managerDialog is still
            // null at this point.
            for (slot in savedSlots) root.addView(slotRow(slot, density) { managerDialog })
        }

        // Restore sensors you previously deleted.
        if (ignoredAddresses.isNotEmpty()) {
            root.addView(Button(this).apply {
                text = getString(R.string.deleted_sensors_button)
                textSize = 16f
                setOnClickListener { managerDialog?.dismiss(); showDeletedSensors() }
            })
        }

        managerDialog = AlertDialog.Builder(this)
            .setTitle(R.string.slots_title)
            .setView(root)
            .setNegativeButton(R.string.dialog_done, null)
            .create()
        managerDialog.show()
    }

    // ----- deleted sensors -----

    private fun loadIgnoredAddresses(): MutableSet<String> =
        prefs.getStringSet(PREF_IGNORED_ADDRESSES, emptySet())?.toMutableSet()
            ?: linkedSetOf()

    /**
     * loadIgnoredAddresses copies the set it reads, because the instance returned by getStringSet
     * must not be modified. A fresh copy is written here as well.
     */
    private fun persistIgnoredAddresses() {
        prefs.edit().putStringSet(PREF_IGNORED_ADDRESSES, ignoredAddresses.toSet()).apply()
    }

    /** Label remembered at deletion, else the stored label, else the address itself. */
    private fun deletedSensorLabel(address: String): String =
        prefs.getString(PREF_IGNORED_LABEL_PREFIX + address, null)
            ?: loadLabel(address)
            ?: address

    /**
     * Does nothing for an address that is already ignored. The label is remembered first so the
     * deleted-sensors list can show it. Then any calibration dialog open for this sensor is closed
     * and BLE is told to ignore the address. Label, mode and calibration prefs stay in place, so a
     * restore brings them back.
     */
    private fun deleteSensor(ui: SensorUi) {
        if (ignoredAddresses.contains(ui.address)) return
        ignoredAddresses.add(ui.address)
        prefs.edit().putString(PREF_IGNORED_LABEL_PREFIX + ui.address, ui.label).apply()
        persistIgnoredAddresses()
        if (calDialogUi === ui) calDialog?.dismiss()
        bleClient.ignoreAddress(ui.address)
        Toast.makeText(this, R.string.sensor_deleted_toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Reverses deleteSensor: the address leaves the ignored set and the remembered label is
     * removed. The row comes back when BLE reports the address again, since onSensorsChanged no
     * longer skips it.
     */
    private fun restoreSensor(address: String) {
        if (!ignoredAddresses.contains(address)) return
        ignoredAddresses.remove(address)
        prefs.edit().remove(PREF_IGNORED_LABEL_PREFIX + address).apply()
        persistIgnoredAddresses()
        bleClient.unignoreAddress(address)
        Toast.makeText(this, R.string.deleted_sensors_restored_toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Lists ignored addresses sorted by display label, ignoring case. Restoring one closes the
     * dialog and reopens it while others remain, so the list never shows a restored sensor.
     */
    private fun showDeletedSensors() {
        val d = resources.displayMetrics.density
        val ctx = this
        var dialog: AlertDialog? = null

        val list = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = (16 * d).toInt(); setPadding(p, p / 2, p, p / 2)
        }

        val deleted = ignoredAddresses.sortedBy { deletedSensorLabel(it).lowercase(Locale.getDefault()) }
        if (deleted.isEmpty()) {
            list.addView(TextView(ctx).apply {
                textSize = 16f
                text = getString(R.string.deleted_sensors_empty)
            })
        } else {
            deleted.forEach { addr ->
                list.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, (8 * d).toInt(), 0, 0)
                    addView(TextView(ctx).apply {
                        textSize = 16f
                        // The label goes on the first line and the raw address below it, since two
                        // deleted sensors can share a label.
                        text = "${deletedSensorLabel(addr)}\n$addr"
                        layoutParams = LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    })
                    addView(Button(ctx).apply {
                        text = getString(R.string.deleted_sensors_restore)
                        textSize = 14f
                        setOnClickListener {
                            dialog?.dismiss()
                            restoreSensor(addr)
                            if (ignoredAddresses.isNotEmpty()) showDeletedSensors()
                        }
                    })
                })
            }
        }

        dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.deleted_sensors_title)
            .setView(list)
            .setNegativeButton(R.string.dialog_done, null)
            .create()
        dialog.show()
    }

    /**
     * One saved slot with its name, entry count, creation date and a loaded marker, plus load,
     * rename and delete buttons. Example: one entry reads "1 surface" and three entries read "3
     * surfaces".
     */
    private fun slotRow(
        slot: MeasurementSlot,
        d: Float,
        dialog: () -> AlertDialog?,
    ): LinearLayout {
        val count = slot.entries.size
        val surfaces = if (count == 1) "1 surface" else "$count surfaces"
        val loaded = if (slot.id == activeSlotId) " · loaded" else ""
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, (8 * d).toInt(), 0, 0)
            addView(TextView(this@MainActivity).apply {
                textSize = 16f
                text = "${slot.name}\n$surfaces — ${MeasurementSlots.displayDate(slot.createdAt)}$loaded"
                layoutParams = LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            // Loading only marks the slot as active; no sensor calibration changes.
            addView(actionButton(this@MainActivity, R.string.slots_load) {
                dialog()?.dismiss()
                setActiveSlot(slot)
                Toast.makeText(this@MainActivity,
                    getString(R.string.slots_loaded_toast, slot.name), Toast.LENGTH_SHORT).show()
            })
            addView(actionButton(this@MainActivity, R.string.slots_rename) {
                dialog()?.dismiss()
                showRenameSlotDialog(slot) { showSlotManager() }
            })
            addView(actionButton(this@MainActivity, R.string.slots_delete) {
                dialog()?.dismiss()
                showDeleteSlotDialog(slot) { showSlotManager() }
            })
        }
    }

    private fun actionButton(activity: AppCompatActivity, titleResId: Int, onClick: () -> Unit): Button =
        Button(activity).apply {
            text = activity.getString(titleResId)
            textSize = 14f
            setOnClickListener { onClick() }
        }

    /**
     * Blank or unchanged names are ignored. The slot is found again by id and replaced with a
     * copy, which keeps its id, date and entries under the new name. onDone reopens the manager in
     * every outcome.
     */
    private fun showRenameSlotDialog(slot: MeasurementSlot, onDone: () -> Unit) {
        val ctx: AppCompatActivity = this@MainActivity
        val input = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(slot.name)
            setSelection(text.length)
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.slots_rename_title)
            .setView(dialogContainer(input))
            .setPositiveButton(R.string.dialog_done) { _, _ ->
                val name = input.text.toString().trim()
                if (name.isNotEmpty() && name != slot.name) {
                    val i = savedSlots.indexOfFirst { it.id == slot.id }
                    if (i >= 0) {
                        savedSlots[i] = slot.copy(name = name)
                        saveSlots()
                        refreshSlotsButton()
                    }
                }
                onDone()
            }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> onDone() }
            .setOnCancelListener { onDone() }
            .show()
    }

    /**
     * Removes every slot with this id and clears the active id if it pointed here, then persists
     * the list. Both writes go to prefs asynchronously.
     */
    private fun showDeleteSlotDialog(slot: MeasurementSlot, onDone: () -> Unit) {
        val ctx: AppCompatActivity = this@MainActivity
        AlertDialog.Builder(ctx)
            .setTitle(R.string.slots_delete_title)
            .setMessage(getString(R.string.slots_delete_message, slot.name))
            .setPositiveButton(R.string.slots_delete) { _, _ ->
                savedSlots.removeAll { it.id == slot.id }
                if (activeSlotId == slot.id) setActiveSlot(null)
                saveSlots()
                Toast.makeText(ctx, R.string.slots_deleted_toast, Toast.LENGTH_SHORT).show()
                onDone()
            }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> onDone() }
            .setOnCancelListener { onDone() }
            .show()
    }

    /** Pick which saved measurement feeds the export. */
    private fun showSlotPickerForExport(model: ModelThrows) {
        // With no saved slots there is nothing to pick, which is reported with the no-calibration
        // toast.
        if (savedSlots.isEmpty()) {
            Toast.makeText(this, R.string.export_toast_no_calibration, Toast.LENGTH_SHORT).show()
            return
        }
        // Each item shows name, entry count and date, and the tapped position indexes savedSlots
        // in the same order.
        val items = savedSlots.map { s ->
            val count = s.entries.size
            val surfaces = if (count == 1) "1 surface" else "$count surfaces"
            "${s.name} — $surfaces — ${MeasurementSlots.displayDate(s.createdAt)}"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle(R.string.slots_title)
            .setItems(items) { _, idx ->
                val slot = savedSlots[idx]
                // The slot is matched against the chosen plane, and it becomes active only when it
                // gives a usable scale. A rejected pick leaves the current active slot as it was.
                val calibrations = MeasurementSlots.scalesForPlane(slot, model)
                when {
                    calibrations.isEmpty() ->
                        Toast.makeText(this, R.string.slots_source_no_match, Toast.LENGTH_LONG).show()
                    // A slot can match surfaces and still have no usable scale; that case gets its
                    // own message.
                    !CockpitSxExport.hasUsableScale(calibrations) ->
                        Toast.makeText(this, R.string.slots_source_no_usable, Toast.LENGTH_LONG).show()
                    else -> {
                        setActiveSlot(slot)
                        showExportRadioPicker(model, calibrations, slot)
                    }
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /** Both live and a slot match: ask which measurement feeds this export. The plane
     *  was already resolved by the caller; both sets are usable. */
    private fun showExportSourceDialog(
        model: ModelThrows,
        live: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot,
        slotCalibs: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
    ) {
        // Item positions map to the sources: 0 is live, 1 is the active slot and 2 is picking
        // another slot.
        val items = arrayOf<CharSequence>(
            getString(R.string.slots_source_live),
            getString(R.string.slots_source_slot, slot.name),
            getString(R.string.slots_source_other),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.slots_source_title)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        // Live sensors: every listed sensor must be fully calibrated first.
                        if (rowBindings.isNotEmpty() && !allSeenSensorsCalibrated()) {
                            Toast.makeText(this, getString(
                                R.string.export_toast_calibrate_remaining,
                                calibratedSeenCount(), rowBindings.size,
                            ), Toast.LENGTH_SHORT).show()
                            return@setItems
                        }
                        showExportRadioPicker(model, live, null)
                    }
                    // The slot source uses the scales already computed for this plane. Unlike
                    // live, it needs no per-sensor completeness check.
                    1 -> showExportRadioPicker(model, slotCalibs, slot)
                    else -> showSlotPickerForExport(model)
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /** Export entry point: resolve the plane and the calibration source, then pick the radio. */
    private fun askToBuildExport() {
        // Checks run in order. With no plane, the picker opens only when there is something to
        // export. With a plane: if both live and slot are usable, the user is asked. If only live
        // is usable, every listed sensor must be calibrated. If only the slot is usable, it is
        // used. With nothing measured, saved slots are offered; otherwise the user is told nothing
        // would be written.
        val model = ModelTable.byId(selectedModelId)
        if (model == null) {
            if (exportCalibrations().isNotEmpty() || activeSlot() != null) {
                if (needsSurfacesCheck()) askAllSurfacesSensored { showModelDropdown() }
                else showModelDropdown()
            } else {
                Toast.makeText(this, R.string.export_toast_no_plane, Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Two sources: live sensor calibrations and the active slot; when both are
        // usable the user chooses.
        val live = exportCalibrations()
        val slot = activeSlot()
        // Slot scales depend on the plane, so they are computed here with the resolved model.
        val slotCalibs = if (slot != null) MeasurementSlots.scalesForPlane(slot, model) else null
        val liveUsable = CockpitSxExport.hasUsableScale(live)
        val slotUsable = slotCalibs != null && CockpitSxExport.hasUsableScale(slotCalibs)

        // Example: a loaded slot with usable scales and live scales that aren't usable lands in
        // the third branch and exports from the slot. Live scales that exist but aren't usable,
        // with no usable slot, reach the last branch.
        when {
            liveUsable && slot != null && slotUsable ->
                showExportSourceDialog(model, live, slot, slotCalibs!!)
            liveUsable -> {
                // Every listed sensor must be fully calibrated first.
                if (rowBindings.isNotEmpty() && !allSeenSensorsCalibrated()) {
                    Toast.makeText(this, getString(
                        R.string.export_toast_calibrate_remaining,
                        calibratedSeenCount(), rowBindings.size,
                    ), Toast.LENGTH_SHORT).show()
                    return
                }
                showExportRadioPicker(model, live, null)
            }
            slot != null && slotUsable -> showExportRadioPicker(model, slotCalibs!!, slot)
            // isNullOrEmpty covers both no loaded slot and a slot that matches none of this
            // plane's surfaces.
            live.isEmpty() && slotCalibs.isNullOrEmpty() ->
                if (savedSlots.isNotEmpty()) {
                    showSlotPickerForExport(model)
                } else {
                    Toast.makeText(this, R.string.export_toast_no_calibration, Toast.LENGTH_SHORT).show()
                }
            else -> showNothingToWriteDialog()
        }
    }

    /** Shown when a source has measured calibrations but none of them is usable for export. */
    private fun showNothingToWriteDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.export_nothing_title)
            .setMessage(R.string.export_nothing_message)
            .setPositiveButton(R.string.dialog_done, null)
            .show()
    }

    /**
     * The same three-point test exportCalibrations applies, here per sensor.
     */
    private fun isCalibrationComplete(ui: SensorUi): Boolean =
        ui.calMaxPlus != null && ui.calMaxMinus != null && ui.calZero != null

    /** How many of the sensors currently shown in the list have fully captured calibration. */
    private fun calibratedSeenCount(): Int =
        rowBindings.keys.count { addr -> sensorUi[addr]?.let(::isCalibrationComplete) == true }

    /** True when every sensor currently in the list has all three calibration readings. */
    private fun allSeenSensorsCalibrated(): Boolean =
        rowBindings.isNotEmpty() && calibratedSeenCount() == rowBindings.size

    /** Asks which radio the export is for. Preselects the last-used radio; choosing one
     *  saves it as the new default and proceeds. */
    private fun showExportRadioPicker(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot? = null,
    ) {
        // Index −1 leaves no item checked when no radio was saved. Tapping a radio saves it as the
        // default even if the dialog that follows is cancelled.
        val radios = ExportRadio.values()
        val labels = radios.map { getString(it.pickerResId) }.toTypedArray()
        val savedIdx = loadExportRadio()?.ordinal ?: -1
        AlertDialog.Builder(this)
            .setTitle(R.string.export_radio_picker_title)
            .setSingleChoiceItems(labels, savedIdx) { di, which ->
                val radio = radios[which]
                saveExportRadio(radio)
                di.dismiss()
                // Each radio has its own dialog. CORE and ATOM share one, with the radio passed
                // on, and SPEKTRUM only shows an explanation.
                when (radio) {
                    ExportRadio.COCKPIT_SX -> showExportBuildDialog(model, calibrations, slot)
                    ExportRadio.CORE, ExportRadio.ATOM ->
                        showCoreExportBuildDialog(model, calibrations, slot, radio)
                    ExportRadio.SPEKTRUM -> showExportNotReadyDialog(
                        R.string.export_whattodo_spektrum_title,
                        R.string.export_whattodo_spektrum_message)
                    ExportRadio.JETI -> showJetiExportBuildDialog(model, calibrations, slot)
                    ExportRadio.FRSKY -> showFrSkyExportBuildDialog(model, calibrations, slot)
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /** Shows a title and a message with a single Done button. */
    private fun showExportNotReadyDialog(titleResId: Int, messageResId: Int) {
        AlertDialog.Builder(this)
            .setTitle(titleResId)
            .setMessage(messageResId)
            .setPositiveButton(R.string.dialog_done, null)
            .show()
    }

    /**
     * The export dialog: the slot number and model name fields, a live file-name preview
     * beneath them, and the notes on what gets exported (slot source, one-sided and
     * full-throw surfaces, and whether the build would change anything at all).
     */
    private fun showExportBuildDialog(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot?,
    ) {
        // The preview and the build button use the same parse helpers. The button is enabled
        // exactly when the preview shows a file name, unless the template shows the build would
        // change nothing.
        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        val intro = TextView(this).apply { textSize = 16f; text = getString(R.string.export_radio_message) }
        // Holds the file-name preview, or the reason no name can be formed yet.
        val oneChoice = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
        }

        val slotQuestion = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * density).toInt(), 0, 0)
            text = getString(R.string.export_slot_question)
        }
        val slotNote = TextView(this).apply { textSize = 14f; text = getString(R.string.export_slot_note) }
        // The stored value is coerced into the field's range so the field always starts valid, and
        // %03d pads it. Example: 7 shows as "007".
        val initialSlot = prefs.getInt(KEY_EXPORT_SLOT, CockpitSxExport.DEFAULT_SLOT).coerceIn(1, 999)
        val slotInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(String.format(Locale.US, "%03d", initialSlot))
            hint = getString(R.string.export_slot_hint)
            textSize = 16f
        }
        val nameQuestion = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * density).toInt(), 0, 0)
            text = getString(R.string.export_name_question)
        }
        val nameNote = TextView(this).apply { textSize = 14f; text = getString(R.string.export_name_note) }
        val nameInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(CockpitSxExport.sanitiseName(model.name))
            hint = getString(R.string.export_name_hint)
            textSize = 16f
        }

        val summary = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * density).toInt(), 0, 0)
            text = exportSummaryLines(calibrations, slot != null)
        }
        // Shown only for a slot export: the slot name, its one-sided surfaces and the slot entries
        // the export doesn't use, one per line.
        val fromSlotLine = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * density).toInt(), 0, 0)
            if (slot == null) {
                visibility = View.GONE
            } else {
                text = buildList {
                    add(getString(R.string.export_from_slot, slot.name))
                    val oneSided = MeasurementSlots.oneSidedSurfaces(slot)
                    if (oneSided.isNotEmpty()) {
                        add(getString(R.string.export_warning_one_sided, oneSided.joinToString(", ") { it.label }))
                    }
                    // Slot entries that the export does not use get their own note.
                    val unused = MeasurementSlots.unusedEntries(slot)
                    if (unused.isNotEmpty()) {
                        add(getString(R.string.export_unused_slot, unused.joinToString(", ") { it.label }))
                    }
                }.joinToString("\n")
            }
        }
        // The template is needed up front: the full-throw surfaces and the no-change
        // check both come from it.
        val templateBytes = try {
            // A read failure becomes null so the dialog can still open; doExport reports the
            // template error when building.
            resources.openRawResource(R.raw.cockpit_sx_template).readBytes()
        } catch (_: Exception) {
            null
        }
        // Without the template, every main surface lacking a calibration counts as full throw.
        val fullThrow = (templateBytes?.let { CockpitSxExport.fullThrowSurfaces(it, calibrations) }
            ?: listOf(ModelSurface.AILERONS, ModelSurface.FLAPS, ModelSurface.ELEVATOR, ModelSurface.RUDDER)
                .filter { it !in calibrations })
        // null when the template couldn't be read or the build threw, false when the build changes
        // nothing. Only false disables the build button, so an unknown outcome still allows a try.
        val wouldChange = templateBytes?.let {
            runCatching { CockpitSxExport.build(it, calibrations).changes.isNotEmpty() }.getOrNull()
        }
        val fullThrowLine = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * density).toInt(), 0, 0)
            if (fullThrow.isNotEmpty()) {
                text = getString(
                    if (slot != null) R.string.export_warning_slot_factory
                    else R.string.export_warning_full_throw,
                    fullThrow.joinToString(", ") { it.label },
                )
            }
            visibility = if (fullThrow.isEmpty()) View.GONE else View.VISIBLE
        }
        val noChangeLine = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * density).toInt(), 0, 0)
            if (wouldChange == false) {
                text = getString(
                    R.string.export_warning_no_change,
                    if (CockpitSxExport.hasUsableScale(calibrations)) getString(R.string.export_warning_no_change_clamped)
                    else getString(R.string.export_warning_no_change_no_scale),
                )
            }
            visibility = if (wouldChange == false) View.VISIBLE else View.GONE
        }

        // Parse the slot field: digits only, 1..999, or null while mid-typing - the live
        // file-name preview and the build button's enabling both hang off this.
        fun EditText.parsedSlot(): Int? =
            text.toString().trim().toIntOrNull()?.takeIf { it in 1..999 }

        // Parse the name field; null while invalid keeps the build button locked.
        fun EditText.parsedName(): String? = try {
            CockpitSxExport.sanitiseName(text.toString())
        } catch (_: IllegalArgumentException) {
            null
        }

        // Set once the dialog is shown, so the listeners can enable the positive button.
        var positiveButton: Button? = null

        /** Rebuild the file-name preview (and the build button's gate) from the current fields. */
        fun refreshFileName() {
            val parsedSlot = slotInput.parsedSlot()
            val name = nameInput.parsedName()
            // A valid slot and name show the file name. An invalid slot is reported before an
            // invalid name.
            oneChoice.text = when {
                parsedSlot != null && name != null -> CockpitSxExport.exportFileName(parsedSlot, name)
                parsedSlot == null -> getString(R.string.export_slot_invalid)
                else -> getString(R.string.export_name_invalid)
            }
            positiveButton?.isEnabled =
                parsedSlot != null && name != null && wouldChange != false
        }

        // Every edit in either field re-runs the parse, the preview and the button gate.
        slotInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = refreshFileName()
        })
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = refreshFileName()
        })

        body.addView(intro)
        body.addView(oneChoice)
        body.addView(slotQuestion)
        body.addView(slotNote)
        body.addView(slotInput)
        body.addView(nameQuestion)
        body.addView(nameNote)
        body.addView(nameInput)
        body.addView(summary)
        body.addView(fromSlotLine)
        body.addView(fullThrowLine)
        body.addView(noChangeLine)

        // This first call fills only the preview, because positiveButton is still null. The button
        // is assigned from the shown dialog below, and the final refreshFileName applies its
        // enabled state.
        refreshFileName()
        // getButton returns the button only once the dialog is shown, hence the chain after
        // show().
        positiveButton = AlertDialog.Builder(this)
            .setTitle(R.string.export_build_title)
            .setView(body)
            .setPositiveButton(R.string.export_build) { _, _ ->
                val parsedSlot = slotInput.parsedSlot() ?: return@setPositiveButton
                val parsedModelName = nameInput.parsedName() ?: return@setPositiveButton
                prefs.edit().putInt(KEY_EXPORT_SLOT, parsedSlot).apply()
                doExport(model, calibrations, parsedSlot, parsedModelName)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE)
        refreshFileName()
    }

    /** Build and, if anything changed, save the export, reporting the outcome. */
    private fun doExport(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: Int,
        modelName: String,
    ) {
        // Load the bundled template and check it against its pinned SHA-256.
        val templateBytes = try {
            resources.openRawResource(R.raw.cockpit_sx_template).readBytes()
        } catch (_: Exception) {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show()
            return
        }
        // "%02x" on the masked value gives two lowercase hex digits per byte. The mask turns a
        // negative byte such as −1 into 255, which formats as "ff" instead of a sign-extended
        // "ffffffff".
        val sha = MessageDigest.getInstance("SHA-256").digest(templateBytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        if (sha != "68234a8f03c13167b050815fc0ae12162fe3c59a26b1db3a5af7454c589abc01") {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show()
            return      // never edit an unrecognised template
        }
        // Any exception from the build ends in the save-failed toast, and nothing is written.
        val result = try {
            CockpitSxExport.build(templateBytes, calibrations)
        } catch (_: Exception) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        // Checked again here because the dialog only disables the button when it already knew the
        // build changes nothing.
        if (result.changes.isEmpty()) {
            Toast.makeText(this, R.string.export_toast_no_change, Toast.LENGTH_LONG).show()
            return
        }
        val fileName = CockpitSxExport.exportFileName(slot, modelName)
        // The file name comes from the parsed slot and name. A null URI from saving ends in the
        // failure toast.
        val uri = saveExportToDownloads(fileName, result.xml) ?: run {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI, and
        // runCatching ignores a failure to start the chooser.
        AlertDialog.Builder(this)
            .setTitle(R.string.export_done_title)
            .setMessage(getString(R.string.export_done_message, fileName, getString(R.string.export_done_steps)))
            .setPositiveButton(R.string.export_share) { _, _ ->
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "text/xml"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runCatching {
                    startActivity(Intent.createChooser(share, getString(R.string.export_share)))
                }
            }
            .setNegativeButton(R.string.dialog_done, null)
            .show()
    }

    /**
     * The bundled core template (Lentus or Stork), read from the raw resource.
     * Null if the resource can't be read.
     */
    private fun coreTemplateBytes(template: CoreExport.Template): ByteArray? = try {
        resources.openRawResource(
            when (template) {
                CoreExport.Template.LENTUS -> R.raw.core_template_lentus
                CoreExport.Template.STORK -> R.raw.core_template_stork
                else -> R.raw.core_template_lentus
            },
        ).readBytes()
    } catch (_: Exception) {
        null
    }

    /**
     * Core export dialog: shows the target radio and template, an editable model name with a live read-out
     * of the resulting file name, the export summary and any warnings, then builds the export for [radio].
     * The build button is enabled only for a name that maps to an export file name, and not when the build
     * is known to change nothing.
     */
    private fun showCoreExportBuildDialog(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot?,
        radio: ExportRadio,
    ) {
        // The template follows the model. The radio, CORE or ATOM, only changes the texts and the
        // completion steps, not the template or the file.
        val template = CoreExport.templateFor(model)
        val dp = resources.displayMetrics.density
        // Converts dp to pixels by density, truncating. Example: at density 3.0, dp(8) is 24.
        fun dp(px: Int) = (px * dp).toInt()
        val ctx: Context = this

        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        fun line(text: String): TextView = TextView(ctx).apply {
            this.text = text
            textSize = 16f
            setPadding(0, dp(8), 0, 0)
        }

        column.addView(TextView(ctx).apply {
            textSize = 16f
            text = getString(R.string.export_core_radio_message, radio.name)
        })
        val tplKey = if (template == CoreExport.Template.STORK) R.string.export_core_template_stork
        else R.string.export_core_template_lentus
        column.addView(line(getString(tplKey)))

        // Live read-out of the file name the export will be saved as, refreshed on every keystroke.
        val fileNameLabel = TextView(ctx).apply { textSize = 16f; setPadding(0, dp(8), 0, dp(8)) }
        column.addView(fileNameLabel)

        val nameLabel = TextView(ctx).apply { textSize = 16f; setPadding(0, dp(8), 0, 0); text = getString(R.string.export_name_question) }
        column.addView(nameLabel)
        column.addView(TextView(ctx).apply { textSize = 14f; text = getString(R.string.export_core_name_note) })
        val nameInput = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(model.name)
            hint = getString(R.string.export_name_hint)
            textSize = 16f
        }
        column.addView(nameInput)
        // A name is usable only when it maps to an export file name.
        fun parsedName(): String? =
            nameInput.text.toString().trim().takeIf { CoreExport.exportFileName(it) != null }

        // Summary
        column.addView(TextView(ctx).apply {
            textSize = 14f
            setPadding(0, dp(8), 0, 0)
            text = exportSummaryLines(calibrations, slot != null)
        })
        column.addView(TextView(ctx).apply {
            textSize = 14f
            setPadding(0, dp(8), 0, 0)
            if (slot == null) visibility = View.GONE
            else {
                val text = buildList {
                    add(getString(R.string.export_from_slot, slot.name))
                    val oneSided = MeasurementSlots.oneSidedSurfaces(slot)
                    if (oneSided.isNotEmpty()) add(getString(R.string.export_warning_one_sided, oneSided.joinToString(", ") { it.label }))
                    val unused = MeasurementSlots.unusedEntries(slot)
                    if (unused.isNotEmpty()) add(getString(R.string.export_unused_slot, unused.joinToString(", ") { it.label }))
                }.joinToString("\n")
                setText(text)
            }
        })

        // Surfaces left at full throw by the template; without readable template bytes, every one of the
        // four surfaces that has no calibration is listed.
        val templateBytes = coreTemplateBytes(template)
        // CoreExport decides from the template which surfaces stay at full throw. Only without
        // template bytes does the fallback list the four main surfaces that lack a calibration.
        val unscopedSurfaces = buildList {
            val allThrows = templateBytes?.let { CoreExport.fullThrowSurfaces(it, calibrations) }
            if (allThrows != null) addAll(allThrows)
            else {
                for (s in listOf(ModelSurface.AILERONS, ModelSurface.FLAPS, ModelSurface.ELEVATOR, ModelSurface.RUDDER))
                    if (s !in calibrations) add(s)
            }
        }
        // True when the build would change nothing; null when the template is unavailable or the build fails.
        val outcomeOrNull: Boolean? = if (templateBytes != null) {
            // runCatching turns a build exception into null, so an unknown outcome leaves the
            // build button usable.
            runCatching { CoreExport.build(templateBytes, model.name, calibrations).changes.isEmpty() }.getOrNull()
        } else null

        column.addView(TextView(ctx).apply {
            textSize = 14f; setPadding(0, dp(8), 0, 0)
            if (unscopedSurfaces.isNotEmpty()) {
                val key = if (slot != null) R.string.export_warning_slot_factory else R.string.export_warning_full_throw
                setText(getString(key, unscopedSurfaces.joinToString(", ") { it.label }))
            }
            visibility = if (unscopedSurfaces.isEmpty()) View.GONE else View.VISIBLE
        })
        // No-change advisory: shown only when the build is known to leave everything as it is.
        column.addView(TextView(ctx).apply {
            textSize = 14f; setPadding(0, dp(8), 0, 0)
        }.also { noChangeNote ->
            val unchanged = outcomeOrNull == true
            if (unchanged) {
                noChangeNote.text = getString(R.string.export_core_warning_no_change, template.displayName,
                    if (CockpitSxExport.hasUsableScale(calibrations)) getString(R.string.export_warning_no_change_clamped)
                    else getString(R.string.export_warning_no_change_no_scale))
            }
            noChangeNote.visibility = if (unchanged) View.VISIBLE else View.GONE
        })

        var buildButton: Button? = null
        // The gate needs a usable name and a build not known to be unchanged. It runs before and
        // after the dialog is shown; only the second call has the button.
        fun refreshFileName() {
            val name = parsedName()
            fileNameLabel.text = name?.let { CoreExport.exportFileName(it) }
                ?: getString(R.string.export_core_name_invalid)
            buildButton?.isEnabled = name != null && outcomeOrNull != true
        }
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { refreshFileName() }
        })
        refreshFileName()

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.export_build_title)
            .setView(column)
            .setPositiveButton(R.string.export_build) { _, _ ->
                val name = parsedName() ?: return@setPositiveButton   // disabled anyway; belt-and-braces
                doCoreExport(model, calibrations, radio, template, name)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
        buildButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        refreshFileName()
    }

    /**
     * Builds and saves the Core export file, then shows one completion dialog with the file name and the
     * steps for [radio], offering to share the saved file. Every failure ends in a toast.
     */
    private fun doCoreExport(model: ModelThrows, calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
                             radio: ExportRadio, template: CoreExport.Template, modelName: String) {
        // Same guard sequence as doExport: read, compare the hash with CoreExport.sha256For, build
        // and reject a no-change result, then derive the file name and save. Each failure ends in
        // a toast.
        val tpl = coreTemplateBytes(template)
            ?: run { Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show(); return }
        // Reject bundled template bytes that don't match the pinned SHA-256.
        val digest = MessageDigest.getInstance("SHA-256").digest(tpl)
        val hex = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (hex != CoreExport.sha256For(template)) {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show(); return
        }
        val outcome = try {
            CoreExport.build(tpl, modelName, calibrations)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show(); return
        }
        if (outcome.changes.isEmpty()) {  // never save an export that changes nothing
            Toast.makeText(this, R.string.export_toast_no_change, Toast.LENGTH_LONG).show(); return
        }

        // The file name is checked only after building, so a name that yields none fails here even
        // though the build succeeded.
        val outputFile = CoreExport.exportFileName(modelName) ?: run {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show(); return
        }
        val savedUri = saveExportToDownloads(outputFile, outcome.xml) ?: run {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show(); return
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.export_done_title)
            .setMessage(getString(R.string.export_done_message, outputFile, getString(R.string.export_core_done_steps, radio.name)))
            .setPositiveButton(R.string.export_share) { _, _ ->
                val share = Intent(Intent.ACTION_SEND)
                    .apply { type = "text/xml"; putExtra(Intent.EXTRA_STREAM, savedUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                runCatching { startActivity(Intent.createChooser(share, getString(R.string.export_share))) }
            }
            .setNegativeButton(R.string.dialog_done, null)
            .show()
    }


    /**
     * Exhaustive over the two templates; a read failure becomes null.
     */
    private fun jetiTemplateBytes(template: JetiExport.Template): ByteArray? = try {
        val res = when (template) {
            JetiExport.Template.EVOA -> R.raw.jeti_template_evoa
            JetiExport.Template.AVAL -> R.raw.jeti_template_aval
        }
        resources.openRawResource(res).readBytes()
    } catch (e: Exception) {
        null
    }

    /**
     * Dialog for JetiExport: slot and name fields, with the template chosen from the model. The
     * no-change check runs once, with the default slot's file name and the model's own name.
     */
    private fun showJetiExportBuildDialog(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot?,
    ) {
        val template = JetiExport.templateFor(model)
        val dp = resources.displayMetrics.density
        val pad16 = (16 * dp).toInt()
        val pad8 = (8 * dp).toInt()
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad16, pad16 / 2, pad16, pad16 / 2)
        }
        column.addView(TextView(this).apply {
            textSize = 16f
            text = getString(R.string.export_jeti_radio_message)
        })
        column.addView(TextView(this).apply {
            textSize = 16f
            setPadding(0, pad8, 0, 0)
            text = getString(
                if (template == JetiExport.Template.AVAL) {
                    R.string.export_jeti_template_aval
                } else {
                    R.string.export_jeti_template_evoa
                },
            )
        })
        val fileNamePreview = TextView(this).apply {
            textSize = 16f
            setPadding(0, pad8, 0, pad8)
        }
        column.addView(fileNamePreview)
        column.addView(TextView(this).apply {
            textSize = 16f
            setPadding(0, pad8, 0, 0)
            text = getString(R.string.export_slot_question)
        })
        column.addView(TextView(this).apply {
            textSize = 14f
            text = getString(R.string.export_jeti_slot_note)
        })
        // coerceIn keeps a stored slot within 1..9999, and %04d pads it. Example: 7 shows as
        // "0007", and a stored 12000 becomes 9999.
        val defaultSlot = prefs.getInt(KEY_EXPORT_SLOT_JETI, JetiExport.DEFAULT_SLOT).coerceIn(1..9999)
        val slotInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(String.format(Locale.US, "%04d", defaultSlot))
            hint = getString(R.string.export_slot_hint)
            textSize = 16f
        }
        column.addView(slotInput)
        column.addView(TextView(this).apply {
            textSize = 16f
            setPadding(0, pad8, 0, 0)
            text = getString(R.string.export_name_question)
        })
        column.addView(TextView(this).apply {
            textSize = 14f
            text = getString(R.string.export_jeti_name_note)
        })
        val nameInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(model.name)
            hint = getString(R.string.export_name_hint)
            textSize = 16f
        }
        column.addView(nameInput)
        column.addView(TextView(this).apply {
            textSize = 14f
            setPadding(0, pad8, 0, 0)
            text = exportSummaryLines(calibrations, slot != null)
        })
        val exportSource = TextView(this).apply {
            textSize = 14f
            setPadding(0, pad8, 0, 0)
        }
        if (slot == null) {
            exportSource.visibility = android.view.View.GONE
        } else {
            val sourceLines = mutableListOf<String>()
            sourceLines += getString(R.string.export_from_slot, slot.name)
            val oneSided = MeasurementSlots.oneSidedSurfaces(slot)
            if (oneSided.isNotEmpty()) {
                sourceLines += getString(
                    R.string.export_warning_one_sided,
                    oneSided.joinToString(", ") { it.label },
                )
            }
            val unused = MeasurementSlots.unusedEntries(slot)
            if (unused.isNotEmpty()) {
                sourceLines += getString(
                    R.string.export_unused_slot,
                    unused.joinToString(", ") { it.label },
                )
            }
            exportSource.text = sourceLines.joinToString("\n")
        }
        column.addView(exportSource)
        val templateBytes = jetiTemplateBytes(template)
        val skipped = templateBytes?.let {
            JetiExport.fullThrowSurfaces(it, calibrations)
        } ?: listOf(
            ModelSurface.AILERONS,
            ModelSurface.FLAPS,
            ModelSurface.ELEVATOR,
            ModelSurface.RUDDER,
        ).filter { !calibrations.containsKey(it) }
        // This fallback text is used only if the default slot and model name give no file name.
        val currentFileName = JetiExport.exportFileName(defaultSlot, model.name) ?: "0000Xxxx.jsn"
        // true when building from the template would change nothing; null when unknown
        val unchanged = templateBytes
            ?.let { bytes -> runCatching { JetiExport.build(bytes, model.name, currentFileName, calibrations).changes.isEmpty() }.getOrNull() }
        val warning = TextView(this).apply {
            textSize = 14f
            setPadding(0, pad8, 0, 0)
            if (skipped.isNotEmpty()) {
                text = getString(
                    if (slot != null) {
                        R.string.export_warning_slot_factory
                    } else {
                        R.string.export_warning_full_throw
                    },
                    skipped.joinToString(", ") { it.label },
                )
            }
        }
        warning.visibility = if (skipped.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        column.addView(warning)
        val noChange = TextView(this).apply {
            textSize = 14f
            setPadding(0, pad8, 0, 0)
            if (unchanged == true) {
                text = getString(
                    R.string.export_jeti_warning_no_change,
                    template.displayName,
                    if (CockpitSxExport.hasUsableScale(calibrations)) {
                        getString(R.string.export_warning_no_change_clamped)
                    } else {
                        getString(R.string.export_warning_no_change_no_scale)
                    },
                )
            }
        }
        noChange.visibility = if (unchanged == true) android.view.View.VISIBLE else android.view.View.GONE
        column.addView(noChange)

        // Updates only the preview; updateState enables the button once the dialog exists.
        fun refreshFileName() {
            val exportSlot = parsedSlot(slotInput)
            val exportName = parsedName(nameInput, slotInput)
            fileNamePreview.text = when {
                exportSlot != null && exportName != null ->
                    JetiExport.exportFileName(exportSlot, exportName)
                exportSlot == null -> getString(R.string.export_jeti_slot_invalid)
                else -> getString(R.string.export_jeti_name_invalid)
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.export_build_title)
            .setView(column)
            .setPositiveButton(R.string.export_build) { _, _ ->
                val exportSlot = parsedSlot(slotInput) ?: return@setPositiveButton
                val exportName = parsedName(nameInput, slotInput) ?: return@setPositiveButton
                prefs.edit().putInt(KEY_EXPORT_SLOT_JETI, exportSlot).apply()
                doJetiExport(model, calibrations, template, exportSlot, exportName)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
        // The listeners are attached after show, so updateState always has the button. The first
        // updateState call sets both the preview and the gate.
        val build = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        fun updateState() {
            refreshFileName()
            build?.isEnabled =
                parsedSlot(slotInput) != null &&
                    parsedName(nameInput, slotInput) != null &&
                    unchanged != true
        }
        slotInput.addTextChangedListener(afterTextChanged { updateState() })
        nameInput.addTextChangedListener(afterTextChanged { updateState() })
        updateState()
    }

    /**
     * Runs in order: read the template, compare its hash with JetiExport.sha256For, derive the
     * file name, build with it, reject a no-change result, then save as JSON.
     */
    private fun doJetiExport(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        template: JetiExport.Template,
        slot: Int,
        modelName: String,
    ) {
        val templateBytes = jetiTemplateBytes(template)
        if (templateBytes == null) {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show()
            return
        }
        // Refuse a template whose checksum doesn't match the expected one
        val digest = MessageDigest.getInstance("SHA-256").digest(templateBytes)
        val actual = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (actual != JetiExport.sha256For(template)) {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show()
            return
        }
        val fileName = JetiExport.exportFileName(slot, modelName)
        if (fileName == null) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        val result = try {
            // The file name goes into the build, so the output is tied to the slot and name the
            // user chose.
            JetiExport.build(templateBytes, modelName, fileName, calibrations)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        if (result.changes.isEmpty()) {
            Toast.makeText(this, R.string.export_toast_no_change, Toast.LENGTH_LONG).show()
            return
        }
        // result.json is saved with the JSON MIME type, and the share intent below uses the same
        // type.
        val uri = saveExportToDownloads(fileName, result.json, "application/json")
        if (uri == null) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.export_done_title)
            .setMessage(
                getString(
                    R.string.export_done_message,
                    fileName,
                    getString(R.string.export_jeti_done_steps),
                ),
            )
            .setPositiveButton(R.string.export_share) { _, _ ->
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runCatching {
                    startActivity(Intent.createChooser(share, getString(R.string.export_share)))
                }
            }
            .setNegativeButton(R.string.dialog_done, null)
            .show()
    }

    /**
     * A single bundled template for this export; null if it can't be read.
     */
    private fun frskyTemplateBytes(): ByteArray? = try {
        resources.openRawResource(R.raw.frsky_template_viperjet).readBytes()
    } catch (e: Exception) {
        null
    }

    /**
     * Wraps a no-argument action as a TextWatcher that runs it after every text change.
     */
    private fun afterTextChanged(action: () -> Unit): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = action()
    }

    /**
     * Dialog for FrSkyExport: a name field only and one fixed template. The no-change check uses
     * the model's own name. The build button needs a valid name and a build not known to be
     * unchanged.
     */
    private fun showFrSkyExportBuildDialog(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot?,
    ) {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        val intro = TextView(this).apply {
            textSize = 16f
            text = getString(R.string.export_frsky_radio_message)
        }
        val templateLabel = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
            text = getString(R.string.export_frsky_template)
        }
        val fileNameInfo = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(),
                       0, (8 * resources.displayMetrics.density).toInt())
        }
        val nameQuestion = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
            text = getString(R.string.export_name_question)
        }
        val nameNote = TextView(this).apply {
            textSize = 14f
            text = getString(R.string.export_frsky_name_note)
        }
        val nameInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(model.name)
            hint = getString(R.string.export_name_hint)
            textSize = 16f
        }
        val summary = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
            text = exportSummaryLines(calibrations, fromSlot = slot != null)
        }
        val slotInfo = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        }
        if (slot == null) {
            slotInfo.visibility = View.GONE
        } else {
            val lines = mutableListOf(getString(R.string.export_from_slot, slot.name))
            val oneSided = MeasurementSlots.oneSidedSurfaces(slot)
            if (oneSided.isNotEmpty()) {
                lines += getString(
                    R.string.export_warning_one_sided,
                    oneSided.joinToString(", ") { it.label },
                )
            }
            val missing = MeasurementSlots.unusedEntries(slot)
            if (missing.isNotEmpty()) {
                lines += getString(
                    R.string.export_unused_slot,
                    missing.joinToString(", ") { it.label },
                )
            }
            slotInfo.text = lines.joinToString("\n")
        }

        val template = frskyTemplateBytes()
        val risky = template?.let { FrSkyExport.fullThrowSurfaces(it, calibrations) }
            ?: listOf(
                ModelSurface.AILERONS,
                ModelSurface.FLAPS,
                ModelSurface.ELEVATOR,
                ModelSurface.RUDDER,
            ).filter { it !in calibrations }
        // null when the template is missing or the build throws. Only a known true disables
        // building.
        val noChange = template?.let {
            runCatching {
                FrSkyExport.build(it, model.name, calibrations).changes.isEmpty()
            }.getOrNull()
        }
        val warning = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        }
        if (risky.isNotEmpty()) {
            warning.text = getString(
                if (slot != null) R.string.export_warning_slot_factory
                else R.string.export_warning_full_throw,
                risky.joinToString(", ") { it.label },
            )
        }
        warning.visibility = if (risky.isEmpty()) View.GONE else View.VISIBLE
        val noChangeWarning = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        }
        if (noChange == true) {
            noChangeWarning.text = getString(
                R.string.export_frsky_warning_no_change,
                "ViperJet",
                if (CockpitSxExport.hasUsableScale(calibrations)) {
                    getString(R.string.export_warning_no_change_clamped)
                } else {
                    getString(R.string.export_warning_no_change_no_scale)
                },
            )
        }
        noChangeWarning.visibility = if (noChange == true) View.VISIBLE else View.GONE

        // Trimmed model name, or null when it gives no valid export file name.
        fun parsedName(): String? {
            val name = nameInput.text.toString().trim()
            return if (FrSkyExport.exportFileName(name) != null) name else null
        }
        // The one-element array gives refreshFileName a place to find the button, which is filled
        // only after the dialog is shown.
        val buildButton = arrayOfNulls<Button>(1)
        fun refreshFileName() {
            val name = parsedName()
            val fileName = name?.let { FrSkyExport.exportFileName(it) }
            fileNameInfo.text = fileName ?: getString(R.string.export_frsky_name_invalid)
            buildButton[0]?.isEnabled = name != null && noChange != true
        }
        nameInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                refreshFileName()
            }
        })

        container.addView(intro)
        container.addView(templateLabel)
        container.addView(fileNameInfo)
        container.addView(nameQuestion)
        container.addView(nameNote)
        container.addView(nameInput)
        container.addView(summary)
        container.addView(slotInfo)
        container.addView(warning)
        container.addView(noChangeWarning)
        refreshFileName()
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.export_build_title)
            .setView(container)
            .setPositiveButton(R.string.export_build) { _, _ ->
                val modelName = parsedName() ?: return@setPositiveButton
                doFrSkyExport(model, calibrations, modelName)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
        buildButton[0] = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        refreshFileName()
    }

    /** Builds the FrSky model file from the bundled template and saves it to Downloads. */
    private fun doFrSkyExport(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        modelName: String,
    ) {
        // Only patch the known template, identified by its SHA-256.
        val template = frskyTemplateBytes()
        // The hash is null when the template is missing, so the check below rejects both a missing
        // and an unexpected template.
        val templateSha = template?.let {
            MessageDigest.getInstance("SHA-256").digest(it)
                .joinToString("") { b -> "%02x".format(b.toInt() and 0xFF) }
        }
        if (template == null ||
            templateSha != "fa23337bf72e40754d4543743a85fc05509b7208ea431fb387bc953fdede0fd0"
        ) {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show()
            return
        }
        val built = try {
            FrSkyExport.build(template, modelName, calibrations)
        } catch (_: Exception) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        if (built.changes.isEmpty()) {
            Toast.makeText(this, R.string.export_toast_no_change, Toast.LENGTH_LONG).show()
            return
        }
        val fileName = FrSkyExport.exportFileName(modelName)
        if (fileName == null) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        // This build produces bytes rather than text, which are saved and shared as a generic
        // binary type.
        val uri = saveExportToDownloads(fileName, built.bytes, "application/octet-stream")
        if (uri == null) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.export_done_title)
            .setMessage(getString(
                R.string.export_done_message,
                fileName,
                getString(R.string.export_frsky_done_steps),
            ))
            .setPositiveButton(R.string.export_share) { _, _ ->
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                runCatching {
                    startActivity(Intent.createChooser(share, getString(R.string.export_share)))
                }
            }
            .setNegativeButton(R.string.dialog_done, null)
            .show()
    }

    /** Copy [bytes] into public Downloads under [fileName]. Returns its URI, or null on failure. */
    private fun saveExportToDownloads(
        fileName: String,
        bytes: ByteArray,
        mimeType: String = "text/xml",
    ): Uri? {
        // On API 29 and later the file goes through MediaStore Downloads with a relative path.
        // Earlier versions write straight into the public Downloads directory, creating it if
        // needed, and return a file URI. Any exception, or a null insert or stream, gives null,
        // and callers then show the save-failed toast.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return null
                contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return null
                uri
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!dir.exists()) dir.mkdirs()
                val outFile = File(dir, fileName)
                FileOutputStream(outFile).use { it.write(bytes) }
                Uri.fromFile(outFile)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun selectedPlaneLine(): String {
        val plane = ModelTable.byId(selectedModelId)
        return if (plane == null) getString(R.string.calibrate_plane_none)
        else getString(R.string.selected_plane_format, plane.name)
    }

    /**
     * The surfaces question is asked only when sensors are visible, the user hasn't confirmed
     * since the last new sensor, and no plane is selected yet.
     */
    private fun needsSurfacesCheck(): Boolean =
        visibleSensorUis().isNotEmpty() && !surfacesConfirmed && selectedModelId == null

    private fun askAllSurfacesSensored(onYes: () -> Unit) {
        // One line per visible sensor with its mapped surface, "surface?" when the label maps to
        // none, and whether all three points are stored. Yes sets surfacesConfirmed and continues;
        // No only closes the dialog.
        val listing = visibleSensorUis().joinToString("\n") { ui ->
            val mapped = surfaceForLabel(ui.label)?.label ?: "surface?"
            val status = if (isCalibrationComplete(ui)) "calibrated"
            else "not calibrated yet"
            "• ${ui.label} ($mapped) — $status"
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.surfaces_check_title)
            .setMessage(getString(R.string.surfaces_check_message, listing))
            .setPositiveButton(R.string.surfaces_check_yes) { _, _ ->
                surfacesConfirmed = true
                onYes()
            }
            .setNegativeButton(R.string.surfaces_check_no, null)
            .show()
    }

    private fun askForPlaneWithSurfacesCheck() {
        if (needsSurfacesCheck()) askAllSurfacesSensored { showModelDropdown() }
        else showModelDropdown()
    }

    /**
     * A check mark marks the current plane. Search results add the brand because they aren't
     * grouped under brand headers.
     */
    private fun pickerLabel(plane: ModelThrows, searching: Boolean): String {
        val mark = if (plane.id == selectedModelId) "✓ " else ""
        return if (searching) "$mark${plane.name} — ${plane.brand}" else "$mark${plane.name}"
    }

    /**
     * Offers the save-slot dialog once, after a store, when every listed sensor is fully
     * calibrated. slotOfferShown is set before the dialog shows, so later stores don't repeat the
     * offer.
     */
    private fun maybeOfferSlotSave(ui: SensorUi) {
        if (!(ui.calMaxPlus != null && ui.calMaxMinus != null && ui.calZero != null)) return
        if (!allSeenSensorsCalibrated()) return
        if (slotOfferShown) return
        slotOfferShown = true
        calDialog?.dismiss()
        showSaveSlotDialog(onDone = { })
    }

    /**
     * Without a query, the rows are: top picks (only when unfiltered), then brand groups in
     * orderedBrands order, each sorted by name, then a no-model row. With a query, they are a
     * flat, name-sorted list of models whose name or brand contains it, ignoring case.
     */
    private fun buildPickerRows(brandFilter: String?, query: String): List<PickerRow> {
        val q = query.trim()
        if (q.isEmpty()) {
            val rows = mutableListOf<PickerRow>()
            // Top picks are only shown when no brand filter is active.
            val topPicks = if (brandFilter == null) {
                ModelTable.MODELS.filter { it.isTopPick }
            } else {
                emptyList()
            }
            if (topPicks.isNotEmpty()) {
                rows.add(PickerRow.Header("— Northwind top picks —"))
                topPicks.sortedBy { it.name }.forEach {
                    rows.add(PickerRow.Model(it, pickerLabel(it, false)))
                }
            }
            // Top picks are already listed above, so they are left out of the brand groups.
            val models = ModelTable.MODELS.filter {
                !it.isTopPick && (brandFilter == null || it.brand == brandFilter)
            }
            val brandsInView = models.map { it.brand }.distinct()
            orderedBrands(brandsInView).forEach { brand ->
                rows.add(PickerRow.Header("— $brand —"))
                models.filter { it.brand == brand }
                    .sortedBy { it.name }
                    .forEach { rows.add(PickerRow.Model(it, pickerLabel(it, false))) }
            }
            // The no-model row ends the unfiltered list, so a selection can be cleared from the
            // picker.
            rows.add(PickerRow.NoModel)
            return rows
        }
        val matches = ModelTable.MODELS.filter {
            it.name.contains(q, ignoreCase = true) || it.brand.contains(q, ignoreCase = true)
        }
        // Headers are disabled in the adapter, so this single row can't be tapped.
        if (matches.isEmpty()) return listOf(PickerRow.Header("No matches"))
        return matches.sortedBy { it.name }.map { PickerRow.Model(it, pickerLabel(it, true)) }
    }

    // Scrollable, searchable grouped list of models
    fun showModelDropdown(brandFilter: String? = null) {
        // Converts dp to pixels through TypedValue for the current display metrics.
        val dp = { v: Int -> TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
        ).toInt() }
        val ctx = this

        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), 0)
        }
        val searchField = EditText(ctx).apply {
            hint = getString(R.string.model_search_hint)
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = true
        }
        // The list has a fixed height of 420 dp inside the dialog.
        val listView = ListView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(420)
            )
        }
        container.addView(searchField, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        container.addView(listView)

        val adapter = ModelPickerAdapter(buildPickerRows(brandFilter, ""))
        listView.adapter = adapter

        val dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.model_picker_title)
            .setView(container)
            .setNegativeButton(R.string.dialog_cancel, null)
            .create()

        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke rebuilds the rows with the same brand filter, and
                // notifyDataSetChanged redraws from the new list.
                adapter.rows = buildPickerRows(brandFilter, s?.toString().orEmpty())
                adapter.notifyDataSetChanged()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Header rows do nothing, a model row asks for confirmation, and the no-model row clears
        // the selection without asking.
        listView.setOnItemClickListener { _, _, pos, _ ->
            when (val row = adapter.rows[pos]) {
                is PickerRow.Header -> Unit
                is PickerRow.Model -> {
                    dialog.dismiss()
                    confirmModelSelection(row.model.id)
                }
                PickerRow.NoModel -> {
                    dialog.dismiss()
                    selectedModelId = null
                    prefs.edit().putString(KEY_MODEL, selectedModelId).apply()
                    refreshTarget()
                }
            }
        }

        dialog.show()
        // keep the keyboard closed until the user taps the search box
        dialog.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
    }

    /**
     * Renders everything that depends on the plane and surface: button labels, thumbnail, shop and
     * manufacturer links, the four setup sections, and the target text. The target text lists
     * throws per mode and the first connected sensor's live value. With no model, the
     * plane-specific views are hidden and the method returns before the target text.
     */
    private fun refreshTarget() {
        val model = ModelTable.byId(selectedModelId)
        binding.modelButton.text = if (model == null) {
            "Model: — tap to choose"
        } else {
            "Model: ${model.name}"
        }
        binding.selectedPlaneText.text = if (model == null) {
            getString(R.string.selected_plane_none)
        } else {
            getString(R.string.selected_plane_format, model.name)
        }
        binding.surfaceButton.text = "Surface: ${selectedSurface.label}"

        val resName = model?.photoResName
        val resId = if (model != null && resName != null) {
            // getIdentifier returns 0 when the photo name matches no drawable, and the thumbnail
            // is then hidden.
            resources.getIdentifier(resName, "drawable", packageName)
        } else 0
        if (model != null && resId != 0) {
            binding.modelThumbnail.setImageResource(resId)
            binding.modelThumbnail.visibility = View.VISIBLE
        } else {
            binding.modelThumbnail.visibility = View.GONE
        }

        if (model?.shopUrl != null) {
            // The shop label depends on the brand, while the URL itself comes from the model.
            binding.shopLinkText.text = if (model.brand == "Samba") {
                "View at FlightComp ▸"
            } else {
                "View at Northwind Models ▸"
            }
            binding.shopLinkText.visibility = View.VISIBLE
        } else {
            binding.shopLinkText.visibility = View.GONE
        }

        if (model?.manufacturerUrl != null) {
            binding.manufacturerLinkText.text = "Manufacturer page ▸"
            binding.manufacturerLinkText.visibility = View.VISIBLE
        } else {
            binding.manufacturerLinkText.visibility = View.GONE
        }

        // Without a model all four setup sections hide together. With one, each shows its header
        // and, if expanded, its text.
        if (model == null) {
            binding.setupCoreHeaderText.visibility = View.GONE
            binding.setupCoreText.visibility = View.GONE
            binding.setupJetiHeaderText.visibility = View.GONE
            binding.setupJetiText.visibility = View.GONE
            binding.setupCockpitHeaderText.visibility = View.GONE
            binding.setupCockpitText.visibility = View.GONE
            binding.setupSpektrumHeaderText.visibility = View.GONE
            binding.setupSpektrumText.visibility = View.GONE
        } else {
            binding.setupCoreHeaderText.text =
                if (setupCoreExpanded) "Core / Atom setup ▾" else "Core / Atom setup ▸"
            binding.setupCoreHeaderText.visibility = View.VISIBLE
            if (setupCoreExpanded) {
                binding.setupCoreText.text = txSetupCoreAtom(model)
                binding.setupCoreText.visibility = View.VISIBLE
            } else {
                binding.setupCoreText.visibility = View.GONE
            }

            binding.setupJetiHeaderText.text =
                if (setupJetiExpanded) "Jeti setup ▾" else "Jeti setup ▸"
            binding.setupJetiHeaderText.visibility = View.VISIBLE
            if (setupJetiExpanded) {
                binding.setupJetiText.text = txSetupJeti(model)
                binding.setupJetiText.visibility = View.VISIBLE
            } else {
                binding.setupJetiText.visibility = View.GONE
            }

            binding.setupCockpitHeaderText.text =
                if (setupCockpitExpanded) "Cockpit SX setup ▾" else "Cockpit SX setup ▸"
            binding.setupCockpitHeaderText.visibility = View.VISIBLE
            if (setupCockpitExpanded) {
                binding.setupCockpitText.text = txSetupCockpitSx(model)
                binding.setupCockpitText.visibility = View.VISIBLE
            } else {
                binding.setupCockpitText.visibility = View.GONE
            }

            binding.setupSpektrumHeaderText.text =
                if (setupSpektrumExpanded) "Spektrum setup ▾" else "Spektrum setup ▸"
            binding.setupSpektrumHeaderText.visibility = View.VISIBLE
            if (setupSpektrumExpanded) {
                binding.setupSpektrumText.text = txSetupSpektrum(model)
                binding.setupSpektrumText.visibility = View.VISIBLE
            } else {
                binding.setupSpektrumText.visibility = View.GONE
            }
        }

        if (model == null) {
            binding.targetText.visibility = View.GONE
            return
        }

        // Throws are formatted with the chord for the chosen surface, and reconstructed rows get a
        // dagger.
        val chord = model.chordFor(selectedSurface)
        val sb = StringBuilder()
        sb.append("${model.name} — ${selectedSurface.label}\n")
        if (model.rows.isEmpty()) {
            sb.append("Throws coming soon\n")
        } else {
            for (row in model.rows) {
                val th = model.throwFor(row, selectedSurface)
                val marker = if (row.reconstructed) " †" else ""
                sb.append("${row.mode}$marker: ${formatThrow(th, chord)}\n")
            }
        }
        // The live value comes from the first visible sensor in CONNECTED state, read on its
        // primary axis (X in BOTH mode).
        val connectedUi = visibleSensorUis().firstOrNull { it.state == BleClient.SensorState.CONNECTED }
        val liveVal = connectedUi?.let { primaryDisplayedValue(it) }
        if (connectedUi != null && liveVal != null) {
            sb.append("Live (${connectedUi.label}): ${formatDegrees(liveVal)}")
        } else {
            sb.append("Live: — (no sensor yet)")
        }
        if (model.verifyNote != null) sb.append("\n${model.verifyNote}")
        sb.append("\n${model.notes}")
        binding.targetText.text = sb.toString()
        binding.targetText.visibility = View.VISIBLE
    }

    /**
     * The four setup texts differ only in the word used for a mode.
     */
    private fun txSetupCoreAtom(model: ModelThrows): String = txSetupText(model, "Flight mode")
    private fun txSetupJeti(model: ModelThrows): String = txSetupText(model, "Flight mode")
    private fun txSetupCockpitSx(model: ModelThrows): String = txSetupText(model, "Flight phase")
    private fun txSetupSpektrum(model: ModelThrows): String = txSetupText(model, "Rate")

    /** The model's throws per mode and surface, one block per mode, headed by the radio's term. */
    private fun txSetupText(model: ModelThrows, modeTerm: String): String {
        // Each mode becomes a block listing only the surfaces that have a throw. Differential and
        // crow lines follow when the model defines them, and trimEnd drops the final newline.
        if (model.rows.isEmpty()) return "Throws coming soon"
        val sb = StringBuilder()
        for (row in model.rows) {
            sb.append("$modeTerm ${row.mode}:\n")
            for (surface in ModelSurface.values()) {
                val th = model.throwFor(row, surface) ?: continue
                sb.append("  ${surface.label}: ${formatThrow(th, model.chordFor(surface))}\n")
            }
        }
        model.differentialPct()?.let { sb.append("Aileron differential: $it %\n") }
        model.crowDegPerSide?.let { sb.append("Crow: ${formatDegrees(it)} per side\n") }
        return sb.toString().trimEnd()
    }

    // Opens the link in a viewer app; failures (e.g. no app to handle it) are ignored.
    private fun openUrl(url: String?) {
        if (url == null) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        runCatching { startActivity(intent) }
    }

    /**
     * Computes the real-time + session-peak differential between the first two
     * CONNECTED sensors, and shows it. The peak resets whenever that pair of
     * sensors changes.
     */
    private fun refreshDifferential() {
        // The pair is the first two connected sensors in visibleSensorUis order. With fewer than
        // two, the live and peak values are cleared and the text hidden, so the next pair starts
        // fresh.
        val connected = visibleSensorUis().filter { it.state == BleClient.SensorState.CONNECTED }
        if (connected.size < 2) {
            binding.differentialText.visibility = View.GONE
            peakDiff = null
            peakPairKey = null
            lastLiveDiff = null
            return
        }
        val a = connected[0]
        val b = connected[1]
        // The key joins both addresses in order, so a change of either sensor, or of their order,
        // starts a new peak.
        val pairKey = "${a.address}|${b.address}"
        if (pairKey != peakPairKey) {
            peakPairKey = pairKey
            peakDiff = null
        }
        val aVal = primaryDisplayedValue(a)
        val bVal = primaryDisplayedValue(b)
        // The value is signed, b minus a. Example: a = 3.0 and b = −1.5 give a live value of −4.5
        // and a peak of 4.5. A later live value of 2.0 keeps the peak at 4.5, and −6.0 raises it
        // to 6.0.
        lastLiveDiff = if (aVal != null && bVal != null) bVal - aVal else null
        val live = lastLiveDiff
        if (live != null) {
            val mag = kotlin.math.abs(live)
            if (peakDiff == null || mag > peakDiff!!) peakDiff = mag
        }
        // The live value carries an explicit sign; the peak is a magnitude without one.
        val liveText = if (live == null) getString(R.string.no_value) else String.format(Locale.US, "%+.1f°", live)
        val peakText = if (peakDiff == null) getString(R.string.no_value) else String.format(Locale.US, "%.1f°", peakDiff)
        binding.differentialText.text = getString(
            R.string.differential_text,
            b.label, a.label,
            liveText, peakText
        )
        binding.differentialText.visibility = View.VISIBLE
    }

    /**
     * BOTH mode uses X as the single value for the differential and the target text.
     */
    private fun primaryDisplayedValue(ui: SensorUi): Float? = when (ui.mode) {
        DisplayMode.X, DisplayMode.BOTH -> ui.lastRawX
        DisplayMode.Y -> ui.lastRawY
    }

    private fun displayValue(raw: Float?): String =
        raw?.let { formatDegrees(it) } ?: getString(R.string.no_value)

    // Opens a rename dialog (pre-filled with the current label) and persists the result.
    private fun showRenameDialog(ui: SensorUi) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(ui.label)
            hint = getString(R.string.rename_hint)
            setSelection(text.length)
        }
        // Blank input is ignored; a non-empty label is saved and the row redrawn. The label also
        // decides, through surfaceForLabel, which surface the sensor counts for in exports and
        // slots.
        AlertDialog.Builder(this)
            .setTitle(R.string.rename_title)
            .setView(input)
            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                val newLabel = input.text.toString().trim()
                if (newLabel.isNotEmpty()) {
                    ui.label = newLabel
                    saveLabel(ui)
                    rowBindings[ui.address]?.let { refreshRow(it, ui) }
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    // Restores the per-sensor X/Y/Both mode saved for this address (default X).
    private fun loadMode(address: String): DisplayMode =
        when (prefs.getString("$KEY_MODE_PREFIX$address", null)) {
            "Y" -> DisplayMode.Y
            "BOTH" -> DisplayMode.BOTH
            else -> DisplayMode.X
        }

    // Saves the current per-sensor X/Y/Both mode so it survives restarts.
    private fun saveMode(ui: SensorUi) {
        prefs.edit().putString("$KEY_MODE_PREFIX${ui.address}", ui.mode.name).apply()
    }

    // Restores the custom label typed for this address, if any.
    private fun loadLabel(address: String): String? =
        prefs.getString("$KEY_LABEL_PREFIX$address", null)

    // Saves the current label for this address.
    private fun saveLabel(ui: SensorUi) {
        prefs.edit().putString("$KEY_LABEL_PREFIX${ui.address}", ui.label).apply()
    }

    // ---- Calibration ----
    private fun primaryRawValue(ui: SensorUi): Float? = when (ui.mode) {
        // Same axis choice as primaryDisplayedValue. Calibration captures and the dialog's live
        // value read from this one.
        DisplayMode.X, DisplayMode.BOTH -> ui.lastRawX
        DisplayMode.Y -> ui.lastRawY
    }

    private fun primaryAxisName(ui: SensorUi): String = when (ui.mode) {
        DisplayMode.Y -> "Y"
        DisplayMode.X, DisplayMode.BOTH -> "X"
    }

    /**
     * Deflection relative to the zero reading when one exists, otherwise the raw angle. Example:
     * raw 17.5 with zero 2.0 gives 15.5, and raw −11.0 gives −13.0.
     */
    private fun calDeflection(raw: Float, zero: Float?): Float =
        if (zero != null) raw - zero else raw

    // Resolves a theme colour attribute, following a colour resource reference if there is one.
    private fun themeColor(attr: Int): Int {
        // resolveRefs is true. When the attribute points at a colour resource, its default colour
        // is used; otherwise the raw data is taken as the colour.
        val value = TypedValue()
        theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) {
            ContextCompat.getColorStateList(this, value.resourceId)?.defaultColor ?: value.data
        } else {
            value.data
        }
    }

    private fun loadCalibration(ui: SensorUi) {
        // contains is checked first because getFloat needs a default. Without it, a missing value
        // would load as 0 instead of staying null.
        if (prefs.contains("$KEY_CAL_MAXPLUS_PREFIX${ui.address}")) ui.calMaxPlus = prefs.getFloat("$KEY_CAL_MAXPLUS_PREFIX${ui.address}", 0f)
        if (prefs.contains("$KEY_CAL_MAXMINUS_PREFIX${ui.address}")) ui.calMaxMinus = prefs.getFloat("$KEY_CAL_MAXMINUS_PREFIX${ui.address}", 0f)
        if (prefs.contains("$KEY_CAL_ZERO_PREFIX${ui.address}")) ui.calZero = prefs.getFloat("$KEY_CAL_ZERO_PREFIX${ui.address}", 0f)
    }

    private fun saveCalibration(ui: SensorUi) {
        // Each point is written if set and removed if null, so clearing in the dialog also clears
        // the persisted values. Inside the scope function, apply() is the editor's commit.
        prefs.edit().apply {
            ui.calMaxPlus?.let { putFloat("$KEY_CAL_MAXPLUS_PREFIX${ui.address}", it) } ?: remove("$KEY_CAL_MAXPLUS_PREFIX${ui.address}")
            ui.calMaxMinus?.let { putFloat("$KEY_CAL_MAXMINUS_PREFIX${ui.address}", it) } ?: remove("$KEY_CAL_MAXMINUS_PREFIX${ui.address}")
            ui.calZero?.let { putFloat("$KEY_CAL_ZERO_PREFIX${ui.address}", it) } ?: remove("$KEY_CAL_ZERO_PREFIX${ui.address}")
            apply()
        }
    }

    // Calibration summary for the sensor card: full summary when all three
    // points are stored; a concise calibrating line while some are missing;
    // null (hidden) when nothing is stored.
    private fun calibrationSummaryText(ui: SensorUi): String? {
        // Example with zero 2.0, max + 17.5 and max − −11.0: "Stored — Zero 0°, Max + +15.5°, Max
        // − -13.0°". With only zero 2.0 and max + 17.5: "Cal +15.5° / —, zero +2.0°".
        if (ui.calMaxPlus == null && ui.calMaxMinus == null && ui.calZero == null) return null
        if (ui.calMaxPlus != null && ui.calMaxMinus != null && ui.calZero != null) {
            return "Stored — Zero 0°, Max + ${calibrationSummaryTextShown(ui, ui.calMaxPlus)}, Max − ${calibrationSummaryTextShown(ui, ui.calMaxMinus)}"
        }
        // Partially captured: show what is stored so far.
        val zero = ui.calZero?.let { formatDegrees(it) } ?: "—"
        return "Cal ${calibrationSummaryTextShown(ui, ui.calMaxPlus)} / ${calibrationSummaryTextShown(ui, ui.calMaxMinus)}, zero $zero"
    }

    private fun calibrationSummaryTextShown(ui: SensorUi, v: Float?): String {
        if (v == null) return "—"
        return formatDegrees(calDeflection(v, ui.calZero))
    }

    // Factory scale multipliers for the stored calibration of this sensor's
    // surface; all null when no model is selected or the label names no surface.
    private fun calibrationScale(ui: SensorUi): Triple<Float?, Float?, String?> =
        calibrationScaleFor(ui, ui.calZero, ui.calMaxPlus, ui.calMaxMinus)

    private fun calibrationScaleFor(
        ui: SensorUi, zero: Float?, maxPlus: Float?, maxMinus: Float?
    ): Triple<Float?, Float?, String?> {
        // Returns nulls when no plane is selected or the label maps to no surface. Otherwise each
        // side's deflection magnitude from zero goes to the model's factoryScales. Example: zero
        // 2.0 and max − −11.0 pass 13.0 for the minus side.
        val model = ModelTable.byId(selectedModelId) ?: return Triple(null, null, null)
        val surface = surfaceForLabel(ui.label) ?: return Triple(null, null, null)
        return model.factoryScales(
            surface,
            maxPlus?.let { kotlin.math.abs(calDeflection(it, zero)) },
            maxMinus?.let { kotlin.math.abs(calDeflection(it, zero)) }
        )
    }

    // Calibration dialog panel: the staged zero, Max + and Max − points with
    // their factory multipliers, the factory description, and a warning when
    // only one direction deflects.
    private fun calibrationPanelText(
        ui: SensorUi, zero: Float?, maxPlus: Float?, maxMinus: Float?
    ): String {
        // The first two values appear as multipliers on the Max lines, the third as the factory
        // line.
        val (rangePlus, rangeMinus, factoryLine) = calibrationScaleFor(ui, zero, maxPlus, maxMinus)
        fun line(name: String, v: Float?, range: Float?): String {
            // Zero shows as 0° once captured, because the other lines are measured from it.
            val base = v?.let { "$name saved: ${formatDegrees(calDeflection(it, zero))}" } ?: "$name saved: —"
            // Example: a multiplier of 1.2 prints as "  ×1.20", and a null one prints nothing.
            val tag = range?.let { "  ×${String.format(Locale.US, "%.2f", it)}" } ?: ""
            return base + tag
        }
        val short = buildString {
            append("Zero / Center saved: ${zero?.let { "0°" } ?: "—"}")
            append("\n").append(line("Max +", maxPlus, rangePlus))
            append("\n").append(line("Max −", maxMinus, rangeMinus))
            if (factoryLine != null) append("\nFactory: $factoryLine")
            if (oneSidedDeflection(zero, maxPlus, maxMinus)) {
                append("\nOne direction reads 0° — check the sensor")
            }
        }
        return short
    }

    // True when the calibrated readings deflect on one direction-side only
    // (one side at least 10° off zero while the other stays within 1°).
    private fun oneSidedDeflection(zero: Float?, maxPlus: Float?, maxMinus: Float?): Boolean {
        // Both sides must be captured. Example: zero 0.4, max + 0.9 and max − −12.0 give plus 0.5
        // and minus 12.4, so the result is true. With max + at 5.0, plus is 4.6, above the 1.0
        // floor, so the result is false.
        if (maxPlus == null || maxMinus == null) return false
        val plus = kotlin.math.abs(calDeflection(maxPlus, zero))
        val minus = kotlin.math.abs(calDeflection(maxMinus, zero))
        // Deflection on one side noticeably beyond noise (~1deg floor) while the
        // other side barely moves off zero.
        return (plus <= CAL_ONE_SIDED_NEAR_ZERO_DEG && minus >= CAL_ONE_SIDED_SUBSTANTIAL_DEG) ||
            (minus <= CAL_ONE_SIDED_NEAR_ZERO_DEG && plus >= CAL_ONE_SIDED_SUBSTANTIAL_DEG)
    }

    /**
     * Does nothing when no calibration dialog is open or it belongs to another sensor. The live
     * value is shown relative to the staged zero, so after capturing zero the surface at rest
     * reads about 0°. Store is enabled only with all three points staged.
     */
    private fun updateCalibrationDialog(ui: SensorUi) {
        val live = calDialogLive ?: return
        if (calDialogUi !== ui) return
        calDialogLiveLabel?.text = "Live (${primaryAxisName(ui)} axis)"
        live.text = primaryRawValue(ui)?.let {
            formatDegrees(calDeflection(it, calStageZero))
        } ?: getString(R.string.no_value)
        calDialogValues?.text = calibrationPanelText(ui, calStageZero, calStagePlus, calStageMinus)
        calDialogPlane?.text = selectedPlaneLine()
        val allCaptured = calStageZero != null && calStagePlus != null && calStageMinus != null
        calDialogStore?.isEnabled = allCaptured
        refreshCalibrationColors(ui)
    }

    // Green with white text once this point has been captured in the dialog,
    // default tint and text colours otherwise.
    private fun refreshCalibrationTint(button: Button?, captured: Boolean) {
        // A captured button turns green with white text. Otherwise the zero button's original tint
        // and text colours, saved when the dialog was built, are restored.
        val b = button ?: return
        if (captured) {
            b.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2E7D32")) // green
            b.setTextColor(Color.WHITE)
        } else {
            b.backgroundTintList = calDialogButtonDefaultTint
            b.setTextColor(calDialogButtonDefaultTextColors)
        }
    }

    private fun refreshCalibrationColors(ui: SensorUi) {
        refreshCalibrationTint(calDialogPlus, calStagePlus != null)
        refreshCalibrationTint(calDialogMinus, calStageMinus != null)
        refreshCalibrationTint(calDialogZero, calStageZero != null)
        // Once all three points are captured this session, the hint text turns
        // green so it reads as "ready to save"; reverts to normal hint color otherwise.
        calDialogHint?.setTextColor(
            if (calStagePlus != null && calStageMinus != null && calStageZero != null)
                Color.parseColor("#2E7D32") else calDialogHintDefaultColor
        )
    }

    /**
     * API 31 and later use the runtime Bluetooth scan and connect permissions; earlier versions
     * need fine location for BLE scanning.
     */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Every required permission must be granted.
     */
    private fun hasPermissions(): Boolean =
        requiredPermissions().all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * With permissions already held, BLE starts directly; otherwise the permission launcher's
     * result decides.
     */
    private fun requestPermissionsIfNeeded() {
        if (hasPermissions()) {
            maybeStartBle()
        } else {
            binding.statusText.text = getString(R.string.status_requesting_permission)
            permissionLauncher.launch(requiredPermissions())
        }
    }

    /**
     * Checks in order: disclaimer, permissions, adapter present, adapter on. A disabled adapter
     * launches the system enable request, and its result comes back here.
     */
    private fun maybeStartBle() {
        if (!betaDisclaimerAccepted) return
        if (!hasPermissions()) return

        val adapter = bluetoothAdapter
        if (adapter == null) {
            binding.statusText.text = getString(R.string.status_no_bluetooth)
            return
        }
        if (!adapter.isEnabled) {
            enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }
        bleClient.start()
    }

    /**
     * Always signed, with one decimal and a US locale. Example: 12.34 gives "+12.3°" and −3.0
     * gives "-3.0°".
     */
    private fun formatDegrees(value: Float): String =
        String.format(Locale.US, "%+.1f\u00b0", value)

    // region UI helpers

    private fun defaultLabel(index: Int, suffix: String) = "Mr MPX sensor $suffix"

    /**
     * Mutable view state per address. Label and mode are user choices, state and the raw angles
     * come from the latest snapshot, and the three cal values are stored raw readings, null when
     * not captured. The row, the differential, the exports and the calibration dialog all share
     * this object.
     */
    private class SensorUi(
        val address: String,
        val suffix: String,
        var label: String,
        var mode: DisplayMode = DisplayMode.X,
        var state: BleClient.SensorState = BleClient.SensorState.CONNECTING,
        var lastRawX: Float? = null,
        var lastRawY: Float? = null,
        var calMaxPlus: Float? = null,
        var calMaxMinus: Float? = null,
        var calZero: Float? = null
    )

    /**
     * Declaration order is the picker order, and ordinal serves as the preselected index.
     */
    private enum class ExportRadio(val pickerResId: Int) {
        COCKPIT_SX(R.string.export_radio_option_cockpit),
        CORE(R.string.export_radio_option_core),
        ATOM(R.string.export_radio_option_atom),
        SPEKTRUM(R.string.export_radio_option_spektrum),
        JETI(R.string.export_radio_option_jeti),
        FRSKY(R.string.export_radio_option_frsky)
    }

    /**
     * Rows of the model picker: bold, non-clickable headers; selectable models with a precomputed
     * label; and the single no-model entry.
     */
    private sealed class PickerRow {
        data class Header(val text: String) : PickerRow()
        data class Model(val model: ModelThrows, val label: String) : PickerRow()
        object NoModel : PickerRow()
    }

    /**
     * The search listener replaces rows wholesale, and the adapter always reads the current list.
     */
    private inner class ModelPickerAdapter(
        var rows: List<PickerRow>
    ) : BaseAdapter() {

        override fun getCount(): Int = rows.size

        override fun getItem(position: Int): Any = rows[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Headers are disabled. areAllItemsEnabled returns false so the ListView checks isEnabled
         * row by row.
         */
        override fun isEnabled(position: Int): Boolean =
            rows[position] !is PickerRow.Header

        override fun areAllItemsEnabled(): Boolean = false

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled TextView, or creates one with 16 dp side padding and 12 dp
            // vertical padding.
            val view = convertView as? TextView ?: TextView(this@MainActivity).apply {
                val pad = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics
                ).toInt()
                val padV = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics
                ).toInt()
                setPadding(pad, padV, pad, padV)
                textSize = 16f
            }
            when (val row = rows[position]) {
                is PickerRow.Header -> {
                    view.text = row.text
                    view.setTypeface(null, Typeface.BOLD)
                    view.setTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.darker_gray))
                }
                is PickerRow.Model -> {
                    view.text = row.label
                    view.setTypeface(null, Typeface.NORMAL)
                }
                PickerRow.NoModel -> {
                    view.text = "No model"
                    view.setTypeface(null, Typeface.NORMAL)
                }
            }
            return view
        }
    }

    // endregion

    // region Calibration dialog

    private fun showCalibrationDialog(ui: SensorUi) {
        // Opens the three-point dialog. Staged points start from the sensor's stored values, so a
        // calibrated sensor can be stored again or partly recaptured. Capture buttons take the
        // current primary-axis reading. Store copies all three into the SensorUi and prefs. Clear
        // wipes both staged and stored values at once.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val primary = themeColor(android.R.attr.textColorPrimary)
        val secondary = themeColor(android.R.attr.textColorSecondary)

        // Used by refreshCalibrationColors while not all three points are staged.
        calDialogHintDefaultColor = secondary
        calStageZero = ui.calZero
        calStagePlus = ui.calMaxPlus
        calStageMinus = ui.calMaxMinus

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }

        val planeText = TextView(this).apply {
            textSize = 16f
            setTextColor(primary)
            setPadding(0, 0, 0, (4 * resources.displayMetrics.density).toInt())
        }
        calDialogPlane = planeText

        val liveLabel = TextView(this).apply {
            textSize = 14f
            setTextColor(secondary)
        }
        calDialogLiveLabel = liveLabel

        val live = TextView(this).apply {
            textSize = 30f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(primary)
        }
        calDialogLive = live

        val liveColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(liveLabel)
            addView(live)
        }

        val values = TextView(this).apply {
            textSize = 18f
            setTextColor(primary)
            setPadding((12 * resources.displayMetrics.density).toInt(), 0, 0, 0)
        }
        calDialogValues = values

        // The live column and the values panel share the row width in the ratio 1 : 1.6.
        val statsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, (4 * resources.displayMetrics.density).toInt(), 0,
                (8 * resources.displayMetrics.density).toInt())
            addView(liveColumn, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ))
            addView(values, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.6f
            ))
        }

        val hint = TextView(this).apply {
            textSize = 14f
            setTextColor(secondary)
            text = getString(R.string.calibrate_hint)
            setPadding(0, 0, 0, (8 * resources.displayMetrics.density).toInt())
        }
        calDialogHint = hint

        // A capture is skipped when no reading exists yet; the dialog is refreshed either way.
        fun captureButton(textRes: Int, capture: () -> Unit): android.widget.Button {
            return android.widget.Button(this).apply {
                text = getString(textRes)
                textSize = 16f
                setOnClickListener {
                    capture()
                    updateCalibrationDialog(ui)
                }
            }
        }

        val plus = captureButton(R.string.calibrate_capture_max_plus) {
            primaryRawValue(ui)?.let { calStagePlus = it }
        }
        val minus = captureButton(R.string.calibrate_capture_max_minus) {
            primaryRawValue(ui)?.let { calStageMinus = it }
        }
        val zero = captureButton(R.string.calibrate_capture_zero) {
            primaryRawValue(ui)?.let { calStageZero = it }
        }
        calDialogPlus = plus
        calDialogMinus = minus
        calDialogZero = zero
        // The default tint and text colours are read from a button before any green is applied, so
        // they can be restored later.
        calDialogButtonDefaultTint = zero.backgroundTintList
        calDialogButtonDefaultTextColors = zero.textColors

        // Clearing takes effect in prefs straight away, not just in the dialog, and allows the
        // save-slot offer again.
        val reset = android.widget.Button(this).apply {
            text = getString(R.string.calibrate_clear)
            textSize = 16f
            setOnClickListener {
                calStagePlus = null
                calStageMinus = null
                calStageZero = null
                ui.calMaxPlus = null
                ui.calMaxMinus = null
                ui.calZero = null
                saveCalibration(ui)
                slotOfferShown = false
                rowBindings[ui.address]?.let { refreshRow(it, ui) }
                updateCalibrationDialog(ui)
            }
        }

        val store = android.widget.Button(this).apply {
            text = getString(R.string.calibrate_store)
            textSize = 16f
            // The staged values are copied to locals so the null check covers what is stored. The
            // dialog is dismissed before maybeOfferSlotSave, which may then open the save dialog.
            setOnClickListener {
                val plus = calStagePlus
                val minus = calStageMinus
                val zero = calStageZero
                if (plus != null && minus != null && zero != null) {
                    ui.calZero = zero
                    ui.calMaxPlus = plus
                    ui.calMaxMinus = minus
                    saveCalibration(ui)
                    rowBindings[ui.address]?.let { refreshRow(it, ui) }
                    Toast.makeText(this@MainActivity, R.string.calibrate_stored, Toast.LENGTH_SHORT).show()
                    calDialog?.dismiss()
                    maybeOfferSlotSave(ui)
                }
            }
        }
        calDialogStore = store

        layout.addView(planeText)
        layout.addView(statsRow)
        layout.addView(hint)
        layout.addView(zero)
        layout.addView(plus)
        layout.addView(minus)
        layout.addView(reset)
        layout.addView(store)

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.calibrate_title, ui.label))
            .setView(layout)
            .create()

        dialog.setOnDismissListener {
            // Only clear the state if no newer dialog has taken over.
            if (calDialogUi === ui) {
                calDialogUi = null
                calDialog = null
                calDialogLive = null
                calDialogValues = null
                calDialogPlane = null
                calDialogHint = null
                calDialogPlus = null
                calDialogMinus = null
                calDialogZero = null
                calDialogButtonDefaultTint = null
                calDialogButtonDefaultTextColors = null
                calDialogStore = null
                calDialogLiveLabel = null
                calStageZero = null
                calStagePlus = null
                calStageMinus = null
            }
        }

        // The fields are set before the first update, so updateCalibrationDialog recognises this
        // sensor and fills the dialog before it is shown.
        calDialogUi = ui
        calDialog = dialog
        updateCalibrationDialog(ui)
        dialog.show()
    }
    // endregion
}
