package com.bratevel.rjb6angle

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.bratevel.rjb6angle.databinding.ActivityMainBinding
import com.bratevel.rjb6angle.databinding.ItemSensorBinding

class MainActivity : AppCompatActivity(), BleClient.Listener {

    companion object {
        private const val CAL_ONE_SIDED_NEAR_ZERO_DEG = 1.0f
        private const val CAL_ONE_SIDED_SUBSTANTIAL_DEG = 10.0f
        private const val KEY_ACTIVE_SLOT = "active_slot_id"
        private const val KEY_CAL_MAXMINUS_PREFIX = "cal_maxminus_"
        private const val KEY_CAL_MAXPLUS_PREFIX = "cal_maxplus_"
        private const val KEY_CAL_ZERO_PREFIX = "cal_zero_"
        private const val KEY_EXPORT_RADIO = "export_radio"
        private const val KEY_EXPORT_SLOT = "export_slot"
        private const val KEY_EXPORT_SLOT_JETI = "export_slot_jeti"
        private const val KEY_IGNORED_ADDRESSES = "ignored_addresses"
        private const val KEY_IGNORED_LABEL_PREFIX = "ignored_label_"
        private const val KEY_LABEL_PREFIX = "label_"
        private const val KEY_MODEL = "model_id"
        private const val KEY_MODE_PREFIX = "axis_"
        private const val KEY_SLOTS = "measurement_slots_v1"
        private const val KEY_SURFACE = "surface"
        private const val PREFS_NAME = "rjb6_sensors"
        private const val RCGROUPS_THREAD_URL = "https://www.rcgroups.com/forums/showthread.php?1000000-sensor-setup-thread"
        private val SKYPARK_GROUP_URL = "https://www.facebook.com/groups/000000000000000/"

        // Session-scoped: the beta disclaimer is shown until accepted once in this process.
        private var betaDisclaimerAccepted: Boolean = false
    }

    private lateinit var bleClient: BleClient
    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences

    /**
     * Linked maps keep insertion order, so iteration follows the order entries were added.
     */
    private val sensorUi = linkedMapOf<String, SensorUi>()
    private val rowBindings = linkedMapOf<String, ItemSensorBinding>()
    private var selectedModelId: String? = null
    private var lastLiveDiff: Float? = null
    private var peakDiff: Float? = null
    private var slotOfferShown = false
    private var peakPairKey: String? = null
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
     * The literal is a Long above Int.MAX_VALUE; toInt() keeps the opaque ARGB bits as a negative
     * Int.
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
    private var calStageMinus: Float? = null
    private var calStagePlus: Float? = null
    private var calStageZero: Float? = null

    /** The saved measurement slots and the active slot, if any. */
    private var savedSlots: List<MeasurementSlot> = mutableListOf()
    private var activeSlotId: String? = null
    /**
     * Lazy, so the system service is only looked up once the activity has a usable context.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy {
        (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    /** Device addresses the BLE client is told to ignore. */
    private var ignoredAddresses: Set<String> = mutableSetOf()

    private var betaDisclaimerBackCallback: OnBackPressedCallback? = null

    /**
     * Launchers are registered as property initializers because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { maybeStartBle() }

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.all { it }) {
            maybeStartBle()
        } else {
            binding.statusText.text = getString(R.string.status_permission_denied)
        }
    }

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
            // Created enabled. Tying it to this activity removes it when the activity is
            // destroyed.
            val backCallback = object : OnBackPressedCallback(true) {
                // Back is swallowed while the disclaimer is waiting to be accepted.
                override fun handleOnBackPressed() = Unit
            }
            betaDisclaimerBackCallback = backCallback
            onBackPressedDispatcher.addCallback(this, backCallback)
            binding.betaDisclaimerButton.setOnClickListener {
                // The companion flag outlives this activity instance, so a recreated activity
                // within the same process skips the disclaimer.
                betaDisclaimerAccepted = true
                binding.betaDisclaimer.visibility = View.GONE
                backCallback.isEnabled = false
                requestPermissionsIfNeeded()
            }
        }

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        bleClient = BleClient(this, this)
        ignoredAddresses = loadIgnoredAddresses()
        // The ignore list is handed over before onResume can start scanning.
        bleClient.setIgnoredAddresses(ignoredAddresses)

        refreshBrandsText()
        refreshFavoritesText()
        binding.aeromuraLinkText.setOnClickListener {
            openUrl("https://play.google.com/store/apps/details?id=com.brainworx.aeromura")
        }
        binding.skyparkLinkText.setOnClickListener { openUrl(SKYPARK_GROUP_URL) }
        // A blank constant reaches openUrl as null rather than as an empty string.
        binding.rcgroupsLinkText.setOnClickListener { openUrl(RCGROUPS_THREAD_URL.ifBlank { null }) }
        binding.homeButton.setOnClickListener {
            selectedModelId = null
            // Removing the key means the next launch also starts with no plane selected.
            prefs.edit { remove(KEY_MODEL) }
            refreshTarget()
            binding.mainScroll.smoothScrollTo(0, 0)
        }

        // Tap resets the peak to the magnitude of the current live value.
        binding.differentialText.setOnClickListener {
            // Becomes null if no live value has arrived yet.
            peakDiff = lastLiveDiff?.let { kotlin.math.abs(it) }
            refreshDifferential()
        }

        // Restore the selected plane.
        val savedId = prefs.getString(KEY_MODEL, null)
        // A saved id is dropped when ModelTable no longer knows it.
        selectedModelId = if (savedId != null && ModelTable.byId(savedId) != null) savedId else null

        // valueOf throws for any stored name that is not a current enum constant, so such values
        // fall back to AILERONS.
        selectedSurface = try {
            ModelSurface.valueOf(prefs.getString(KEY_SURFACE, null) ?: "AILERONS")
        } catch (e: IllegalArgumentException) {
            ModelSurface.AILERONS
        }

        binding.modelButton.setOnClickListener { askForPlaneWithSurfacesCheck() }
        binding.exportButton.setOnClickListener { askToBuildExport() }
        // Load persisted slots and restore the active one if it still exists.
        savedSlots = loadSlots().toMutableList()
        // The stored active id is kept only if a loaded slot still has that id.
        activeSlotId = prefs.getString(KEY_ACTIVE_SLOT, null)?.takeIf { id -> savedSlots.any { it.id == id } }
        binding.slotsButton.setOnClickListener { showSlotManager() }
        refreshSlotsButton()
        binding.shopLinkText.setOnClickListener {
            // The model is looked up on each click, so the link follows the current selection.
            val model = ModelTable.byId(selectedModelId)
            openUrl(model?.shopUrl)
        }
        binding.manufacturerLinkText.setOnClickListener {
            val model = ModelTable.byId(selectedModelId)
            openUrl(model?.manufacturerUrl)
        }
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
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example"))
            // No crash or visible feedback if no mail app is installed — just nothing happens.
            runCatching { startActivity(intent) }
        }

        // Cycle through every surface type on each tap.
        binding.surfaceButton.setOnClickListener {
            val all = ModelSurface.values()
            // The modulo wraps the last value back to the first. With three surfaces, index 2
            // gives (2 + 1) % 3 = 0.
            selectedSurface = all[(all.indexOf(selectedSurface) + 1) % all.size]
            // Persisted on every tap so the next launch restores the same surface.
            prefs.edit { putString(KEY_SURFACE, selectedSurface.name) }
            refreshTarget()
        }

        // Draws the restored model, surface and section state once, after all of them are loaded.
        refreshTarget()
        // Only touch Bluetooth permissions once the session disclaimer has been acknowledged.
        if (betaDisclaimerAccepted) requestPermissionsIfNeeded()
    }
    override fun onResume() {
        super.onResume()
        // Runs on every resume, pairing with the stop in onPause.
        maybeStartBle()
    }

    override fun onPause() {
        super.onPause()
        // Stop BLE while backgrounded.
        bleClient.stop()
        // The paused text replaces any status from the client until BLE is started again.
        binding.statusText.text = getString(R.string.status_paused)
    }

    override fun onDestroy() {
        super.onDestroy()
        // On a normal teardown, stop runs here after it has already run in onPause.
        bleClient.stop()
    }

    // --- Listener callbacks ---

    override fun onStatus(status: String) {
        binding.statusText.text = status
    }

}
