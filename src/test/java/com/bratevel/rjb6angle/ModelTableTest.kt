/*
 * Checks the ModelTable catalogue lookup, how a model's factory throws become degrees and scales,
 * and how surfaceForLabel maps servo labels to surfaces.
 */
package com.bratevel.rjb6angle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelTableTest {

    @Test
    fun everyListedModelIsFoundByItsIdAndUnknownIdsGiveNull() {
        val models = ModelTable.MODELS
        assertEquals(356, models.size)
        assertEquals(models.size, models.map { it.id }.distinct().size)
        // byId must return the very instance held in MODELS, not an equal copy.
        models.forEach { assertTrue(ModelTable.byId(it.id) === it) }
        val crossfire = ModelTable.byId("aerotec_crossfire_3")!!
        assertEquals("Aerotec", crossfire.brand)
        assertEquals("Aerotec Crossfire 3", crossfire.name)
        assertNull(ModelTable.byId("no_such_model"))
        assertNull(ModelTable.byId(null))
    }

    /**
     * Copies a catalogue model with fixed chords of 40 and 50 mm and only the given throw rows.
     */
    private fun model(vararg rows: ModeThrows) = ModelTable.byId("lentus")!!.copy(
        chordAileronMm = 40f, chordFlapMm = 50f, rows = rows.toList())

    @Test
    fun factoryThrowsComeFromNormalRowElseLargestPublishedSide() {
        val m = model(
            ModeThrows("Thermal", ailerons = Throw(5f, 3f), flaps = Throw(null, 4f)),
            ModeThrows("Normal", ailerons = Throw(10f, null)),
            ModeThrows("Landing", flaps = Throw(null, 30f)),
        )
        val (up, down) = m.factoryDegrees(ModelSurface.AILERONS)
        assertEquals(throwDegrees(10f, 40f), up!!, 1e-4f)
        // Normal has no down side, so the largest published down side (Thermal) is used.
        assertEquals(throwDegrees(3f, 40f), down!!, 1e-4f)
        val (flapUp, flapDown) = m.factoryDegrees(ModelSurface.FLAPS)
        assertNull(flapUp)
        // No row publishes a flap up side, so it stays null. The largest down side is Landing's 30
        // rather than Thermal's 4, converted with the 50 mm flap chord.
        assertEquals(throwDegrees(30f, 50f), flapDown!!, 1e-4f)
        assertEquals("Flaps scaled from the Landing row (down) (no Normal-row flap throw)",
            m.flapFallbackNote(null, 1f))
    }

    @Test
    fun factoryScalesDivideBySizeOfMeasuredSideAndSkipZero() {
        val m = model(ModeThrows("Normal", ailerons = Throw(10f, 8f)))
        // The measured plus is -20 and the minus is 0: the plus scale divides by the size 20, and
        // the zero side gives no scale.
        val (plus, minus, label) = m.factoryScales(ModelSurface.AILERONS, -20f, 0f)
        assertEquals(throwDegrees(10f, 40f) / 20f, plus!!, 1e-4f)
        assertNull(minus)
        assertEquals("Lentus — Ailerons (Normal)", label)
        // A surface with no published throws gives three nulls.
        assertEquals(Triple(null, null, null), m.factoryScales(ModelSurface.RUDDER, 1f, 1f))
    }

    @Test
    fun surfaceLabelsPutVTailAboveFlapsAndFlaperonAboveFlap() {
        // Labels follow a fixed precedence: V-Tail wins over the word rudder and Flaperon over
        // Flap, and matching ignores case.
        assertEquals(ModelSurface.ELEVATOR, surfaceForLabel("V-Tail rudder left"))
        assertEquals(ModelSurface.AILERONS, surfaceForLabel("Flaperon R"))
        assertEquals(ModelSurface.FLAPS, surfaceForLabel("Flap left"))
        assertEquals(ModelSurface.ELEVATOR, surfaceForLabel("Elevon"))
        assertEquals(ModelSurface.RUDDER, surfaceForLabel("RUDDER"))
        assertEquals(null, surfaceForLabel("Spare"))
    }
}
