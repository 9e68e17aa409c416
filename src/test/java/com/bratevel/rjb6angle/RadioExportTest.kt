/*
 * Runs each radio exporter on its bundled template with aileron scales of 0.8 and 0.9. It also
 * checks that templates lacking their model node are refused, and how channels resolve when servos
 * outnumber channels.
 */
package com.bratevel.rjb6angle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RadioExportTest {

    private fun raw(id: Int) = RuntimeEnvironment.getApplication().resources.openRawResource(id).readBytes()
    private val scales = mapOf(ModelSurface.AILERONS to CockpitSxExport.SurfaceScale(0.8f, 0.9f))

    @Test
    fun eachExporterScalesTheAileronsOfItsWrittenTemplate() {
        val jeti = JetiExport.build(raw(R.raw.jeti_template_evoa), "My Jet", "0001MYJE.jsn", scales)
        val jetiText = String(jeti.json)
        assertTrue(jetiText.contains("\"Name\":\"My Jet\",\"Filename\":\"0001MYJE.jsn\""))
        // The 0.8 and 0.9 scales are written as 80 and -90, with the down side negated.
        assertTrue(jetiText.contains("\"Servo-Code\":257,\"Max-Positive\":80,\"Max-Negative\":-90"))
        val frsky = FrSkyExport.build(raw(R.raw.frsky_template_viperjet), "My Jet", scales)
        // Two aileron servos are expected, each with 800 and -900.
        assertEquals(listOf(800 to -900, 800 to -900), frsky.changes.map { it.newMax to it.newMin })
        // This format is read back as ISO-8859-1, and its curve lists the down, centre and up
        // points.
        val sx = String(CockpitSxExport.build(raw(R.raw.cockpit_sx_template), scales).xml, Charsets.ISO_8859_1)
        assertTrue(sx.contains("<name>1: Aileron_L</name><servoCurvePoints>-90</servoCurvePoints><servoCurvePoints>0</servoCurvePoints><servoCurvePoints>80</servoCurvePoints>"))
    }

    @Test
    fun exportersRefuseTemplatesWithoutTheirModelNode() {
        assertTrue(runCatching { JetiExport.build("{}".toByteArray(), "x", "x.jsn", scales) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { FrSkyExport.build(ByteArray(48), "x", scales) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { CockpitSxExport.build("<cockpitsx>".toByteArray(), scales) }.isFailure)
    }

    @Test
    fun channelsResolveForMoreServosThanChannels() {
        // The sixth argument is min(i, 16), so s16 and s17 carry the same 16. The first sixteen
        // still resolve to channels 1 to 16, and both s16 and s17 are reported as duplicates.
        val servos = (1..17).map { ChannelAssignment.ServoSlot("s$it", "S$it", null, null, 0, minOf(it, 16), -1, "S$it") }
        val channels = ChannelAssignment.resolve(servos, emptyMap())
        assertEquals((1..16).toList(), (1..16).map { channels["s$it"] })
        assertEquals(setOf("s16", "s17"), ChannelAssignment.duplicateKeys(servos, channels))
    }
}
