package com.bratevel.rjb6angle

import android.content.SharedPreferences
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bratevel.rjb6angle.databinding.ActivityMainBinding
import com.bratevel.rjb6angle.databinding.ItemSensorBinding
import java.util.Locale

/**
 * Main screen: lists each sensor with its label, connection state and live angle, and offers
 * the brand and favourite-plane links used to pick a plane model.
 */
class MainActivity : AppCompatActivity(), BleClient.Listener {

    private lateinit var binding: ActivityMainBinding

    /** Sensor whose calibration dialog is currently open, if any. */
    private var calDialogUi: SensorUi? = null
    private lateinit var prefs: SharedPreferences

    /** Sensor rows currently shown, keyed by the sensor's device address. */
    private val sensorUi = LinkedHashMap<String, SensorUi>()

    /** The row view shown for each sensor currently displayed, keyed by address. */
    private val rowBindings = LinkedHashMap<String, ItemSensorBinding>()

    /** Which plane model is picked, or null if there isn't one (yet). */
    private var selectedModelId: String? = null

    /** Whether the measurement slot offer has already been shown; cleared whenever a new sensor appears. */
    private var slotOfferShown = false
    // Whether the user confirmed which surfaces have sensors; cleared whenever a new sensor appears.
    private var surfacesConfirmed = false

    /** Addresses of sensors that are hidden from the list. */
    private var ignoredAddresses: Set<String> = LinkedHashSet()

    override fun onSensorsChanged(sensors: List<BleClient.SensorSnapshot>) {
        val seen = LinkedHashSet<String>()

        for ((index, s) in sensors.withIndex()) {
            if (s.address in ignoredAddresses) continue

            seen.add(s.address)
            // A sensor that wasn't known before resets the surface confirmation and slot offer.
            val isNewSensor = s.address !in sensorUi
            val ui = sensorUi.getOrPut(s.address) {
                // Saved label first, otherwise a default one built from the index and suffix.
                SensorUi(
                    s.address,
                    s.suffix,
                    loadLabel(s.address) ?: defaultLabel(index, s.suffix),
                    loadMode(s.address)
                ).also { calibration -> loadCalibration(calibration) }
            }
            if (isNewSensor) {
                surfacesConfirmed = false
                slotOfferShown = false
            }
            ui.state = s.state
            ui.lastRawX = s.xDegrees
            ui.lastRawY = s.yDegrees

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
        for (address in gone) {
            binding.sensorList.removeView(rowBindings[address]?.root)
            rowBindings.remove(address)
        }

        // Keep the list sorted by label (case-insensitive), then by address.
        // Each row is removed and re-appended in sorted order.
        val sorted = rowBindings.entries.sortedWith(
            compareBy<MutableMap.MutableEntry<String, ItemSensorBinding>> {
                // A row without a known label sorts as an empty string, which puts it ahead of the
                // labelled rows.
                sensorUi[it.key]?.label?.lowercase(Locale.getDefault()) ?: ""
            }.thenBy { it.key })
        // Removing and re-appending each row in sorted order leaves the children in that order,
        // because every re-added row goes to the end.
        for ((_, row) in sorted) {
            binding.sensorList.removeView(row.root)
            binding.sensorList.addView(row.root)
        }

        binding.emptyText.visibility = if (rowBindings.isEmpty()) View.VISIBLE else View.GONE
        refreshDifferential()
        refreshTarget()
    }

    private fun visibleSensorUis(): List<SensorUi> =
        sensorUi.values.filter { it.address !in ignoredAddresses }

    private fun wireRow(row: ItemSensorBinding, ui: SensorUi) {
        row.sensorLabel.setOnClickListener { showRenameDialog(ui) }

        // Tapping the angle value, the axis letter or either of the two values cycles
        // the display mode X -> Y -> both -> X.
        val toggle = View.OnClickListener {
            ui.mode = when (ui.mode) {
                DisplayMode.X -> DisplayMode.Y
                DisplayMode.Y -> DisplayMode.BOTH
                DisplayMode.BOTH -> DisplayMode.X
            }
            saveMode(ui)
            // The row is looked up by address instead of being captured, so a row that has been
            // dropped is not refreshed.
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

    private fun refreshRow(row: ItemSensorBinding, ui: SensorUi) {
        row.sensorLabel.text = ui.label
        row.sensorState.text = when (ui.state) {
            BleClient.SensorState.CONNECTED -> getString(R.string.sensor_state_connected)
            BleClient.SensorState.CONNECTING -> getString(R.string.sensor_state_connecting)
            BleClient.SensorState.DISCONNECTED -> getString(R.string.sensor_state_reconnecting)
        }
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
        // Every row refresh reruns these, so a mode toggle or rename updates the differential and
        // target without a full sensor update.
        refreshDifferential()
        refreshTarget()
    }

    private fun orderedBrands(brands: List<String>): List<String> {
        val PREFERRED_PREFIX = listOf("Multiplex", "Robbe", "FlightComp")
        val others = brands.filter { it !in PREFERRED_PREFIX }.sorted()
        // Listed preferred brands come first in their fixed order, but only if present. The rest
        // follow alphabetically.
        return PREFERRED_PREFIX.filter { it in brands } + others
    }

    private fun refreshBrandsText() {
        val orderedBrands = orderedBrands(ModelTable.MODELS.map { it.brand }.distinct())
        // Primary keeps the orderedBrands order, and FlightComp goes to the secondary line. For
        // Robbe, Alpha, FlightComp and Multiplex, the first line is "Multiplex • Robbe" and the
        // second is "FlightComp • Alpha".
        val primaryBrands = orderedBrands.filter { it == "Multiplex" || it == "Robbe" || it == "Samba" }
        val secondaryBrands = orderedBrands.filter { it !in primaryBrands }
        val sb = StringBuilder("Brands included: ")

        data class Link(val start: Int, val end: Int, val brand: String)
        val links = mutableListOf<Link>()
        var first = true

        for (brand in primaryBrands) {
            if (!first) sb.append(" • ")
            // Start is taken after the separator, so the clickable span covers only the brand
            // name.
            val start = sb.length

            sb.append(brand)
            links.add(Link(start, sb.length, brand))
            first = false
        }

        // This is reset so the second line doesn't begin with a separator.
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

            // Only Multiplex and Robbe are enlarged, by 15%, on top of their colour.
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
        // Without LinkMovementMethod, the ClickableSpans are drawn but never receive taps.
        binding.brandsText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun refreshFavoritesText() {

        val favorites = ModelTable.MODELS
            .filter { it.isTopPick }
            .sortedBy { it.name }

        // With no top picks, the whole favourites line is hidden instead of showing the bare
        // prefix.
        if (favorites.isEmpty()) {
            binding.favoritesText.visibility = View.GONE
            return
        }

        binding.favoritesText.visibility = View.VISIBLE

        val prefix = "Pilot Example favorite planes: "
        val text = prefix + favorites.joinToString(" • ") { it.name }
        val spannable = SpannableString(text)
        var start = prefix.length
        for (picked in favorites) {

            val end = start + picked.name.length
            spannable.setSpan(
                object : ClickableSpan() {

                    override fun onClick(widget: View) {
                        // When the surface check is due, the model is confirmed only after the
                        // user answers it.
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

            // Skips the three characters of the " • " separator, so the spans stay aligned with
            // the text only while this matches the joinToString separator. With names "Ace" and
            // "Bee" and a 31-character prefix, "Ace" spans 31..34 and "Bee" starts at 37.
            start = end + 3 // " • "
        }

        binding.favoritesText.text = spannable

        binding.favoritesText.movementMethod =
            LinkMovementMethod.getInstance()
    }

    private fun confirmModelSelection(modelId: String) {

        // An unknown id ends here with no dialog and no change.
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
                // The choice is saved under "model_id". apply() writes it asynchronously.
                prefs.edit().putString("model_id", selectedModelId).apply()
                refreshTarget()
                // The export offer appears only if there is something to export: calibrations or
                // an active slot.
                if (exportCalibrations().isNotEmpty() ||
                    activeSlot() != null) {
                    askToBuildExport()
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

}
