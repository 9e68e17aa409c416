package com.bratevel.rjb6angle

import android.content.SharedPreferences
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bratevel.rjb6angle.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity(), BleClient.Listener {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences

    private var selectedModelId: String? = null
    private var setupCockpitExpanded = false
    private var setupCoreExpanded = false
    private var setupJetiExpanded = false
    private var setupSpektrumExpanded = false
    private var selectedSurface: ModelSurface = ModelSurface.AILERONS

    /**
     * An empty or whitespace-only query gives the grouped list: top picks, then one header per
     * brand, then the "no model" row last. Any other query gives a flat list sorted by name, with
     * no headers and no "no model" row.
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
            // Brands whose models are all top picks get no header, because their models were
            // filtered out above.
            val brandsInView = models.map { it.brand }.distinct()
            orderedBrands(brandsInView).forEach { brand ->
                rows.add(PickerRow.Header("— $brand —"))
                models.filter { it.brand == brand }
                    .sortedBy { it.name }
                    .forEach { rows.add(PickerRow.Model(it, pickerLabel(it, false))) }
            }
            rows.add(PickerRow.NoModel)
            return rows
        }
        // Search ignores brandFilter and includes top picks, so a filtered dialog can still return
        // models from other brands.
        val matches = ModelTable.MODELS.filter {
            it.name.contains(q, ignoreCase = true) || it.brand.contains(q, ignoreCase = true)
        }
        // A lone header row is the only row, and taps on headers do nothing, so an empty search
        // cannot select anything.
        if (matches.isEmpty()) return listOf(PickerRow.Header("No matches"))
        return matches.sortedBy { it.name }.map { PickerRow.Model(it, pickerLabel(it, true)) }
    }

    // Scrollable, searchable grouped list of models
    private fun showModelDropdown(brandFilter: String? = null) {
        // Converts dip to whole pixels, dropping any fraction. For example, at density 2.0, dp(16)
        // is 32 px, and at 1.5, dp(420) is 630 px.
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
        val listView = ListView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(420)
            )
        }
        container.addView(searchField, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        container.addView(listView)

        // The dialog opens on the grouped view, the same as an empty search.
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
                // brandFilter stays the value the dialog was opened with. Only the query text
                // changes between rebuilds.
                adapter.rows = buildPickerRows(brandFilter, s?.toString().orEmpty())
                adapter.notifyDataSetChanged()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // pos indexes adapter.rows, which the search watcher replaces on every keystroke.
        // notifyDataSetChanged follows each replacement, so the visible list and this lookup stay
        // in step.
        listView.setOnItemClickListener { _, _, pos, _ ->
            when (val row = adapter.rows[pos]) {
                is PickerRow.Header -> Unit
                is PickerRow.Model -> {
                    dialog.dismiss()
                    confirmModelSelection(row.model.id)
                }
                // Choosing "no model" clears the selection instead of picking a model, then
                // refreshes the display.
                PickerRow.NoModel -> {
                    dialog.dismiss()
                    selectedModelId = null
                    // SharedPreferences treats putString with a null value as removing the key, so
                    // choosing "no model" clears the saved id.
                    prefs.edit().putString("model_id", selectedModelId).apply()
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
        // getIdentifier returns 0 when no drawable has that name. A missing photo then hides the
        // thumbnail instead of failing.
        val resId = if (model != null && resName != null) {
            resources.getIdentifier(resName, "drawable", packageName)
        } else 0
        if (model != null && resId != 0) {
            binding.modelThumbnail.setImageResource(resId)
            binding.modelThumbnail.visibility = View.VISIBLE
        } else {
            binding.modelThumbnail.visibility = View.GONE
        }

        // A non-null shopUrl implies model is non-null, so model.brand below needs no null check.
        if (model?.shopUrl != null) {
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

        // With no model, every setup header and body is hidden. With a model, all four headers
        // show, and each body is built and shown only while its section is expanded.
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

        // The early return leaves targetText hidden. Nothing below runs without a model.
        if (model == null) {
            binding.targetText.visibility = View.GONE
            return
        }

        // The chord is looked up once for the selected surface and reused for every row's throw.
        val chord = model.chordFor(selectedSurface)
        val sb = StringBuilder()
        sb.append("${model.name} — ${selectedSurface.label}\n")
        if (model.rows.isEmpty()) {
            sb.append("Throws coming soon\n")
        } else {
            for (row in model.rows) {
                val th = model.throwFor(row, selectedSurface)
                // A dagger marks rows flagged as reconstructed.
                val marker = if (row.reconstructed) " †" else ""
                sb.append("${row.mode}$marker: ${formatThrow(th, chord)}\n")
            }
        }
        // The first visible sensor in CONNECTED state supplies the live reading. A connected
        // sensor with no displayed value still falls back to the placeholder text.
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

}
