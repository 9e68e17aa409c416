/*
 * Runs CoreExport.build on the bundled model template with an aileron scale of 0.8 up and 0.9
 * down, then reads the written XML back as text and checks it with regexes and with FileVerify.
 * The cases cover a plain build, centre clamping, wing curve mirroring, differential writing and
 * refusal of broken input.
 */
package com.bratevel.rjb6angle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreExportTest {

    private fun template() = RuntimeEnvironment.getApplication().resources
        .openRawResource(R.raw.core_template_lentus).readBytes()

    private fun build(text: String, reversed: Boolean = false, differential: Int? = null) = CoreExport.build(
        text.toByteArray(), "My Glider", mapOf(ModelSurface.AILERONS to CockpitSxExport.SurfaceScale(0.8f, 0.9f)),
        wingServoReversed = reversed, differentialPct = differential)

    private fun text(outcome: CoreExport.ExportOutcome) = String(outcome.xml)

    /**
     * Returns the Point values inside the CURVE with the given Index, in file order. The
     * non-greedy match stops at the first closing tag, and the !! fails the test if that curve is
     * absent.
     */
    private fun curve(text: String, index: Int) = Regex("<CURVE><Index>$index</Index>(.*?)</CURVE>").find(text)!!
        .groupValues[1].let { Regex("<Point>(-?\\d+)</Point>").findAll(it).map { m -> m.groupValues[1].toInt() }.toList() }

    @Test
    fun buildFillsTheWrittenTemplateAndVerifyReportsOnlyTheName() {
        val tpl = template()
        val outcome = build(String(tpl))
        val out = text(outcome)
        assertTrue(out.contains("<Modelname>My Glider</Modelname>"))
        assertTrue(out.contains("<Name>Aileron L</Name><Centre>0</Centre><MinValue>-100</MinValue><MaxValue>100</MaxValue>"))
        val ail = outcome.predictedThrows.associateBy { it.servoName }
        // The left and right ailerons expect opposite signs of the same raw throw.
        assertEquals(1500, ail.getValue("Aileron L").plusRaw)
        assertEquals(-1500, ail.getValue("Aileron R").plusRaw)
        assertTrue(outcome.changes.isEmpty())
        val verify = FileVerify.verify(tpl, outcome.xml)
        assertFalse(verify.identical)
        // The written file must differ from the template only in the model name, so this build
        // touches no other leaf, as the empty changes list above also shows.
        assertEquals(listOf("MODEL/Modelname: Lentus -> My Glider"), verify.differingLeaves)
        assertTrue(FileVerify.verify(tpl, tpl.copyOf()).identical)
    }

    @Test
    fun buildClampsCentresMirrorsReversedWingCurvesAndWritesDifferential() {
        val tpl = String(template())
        // Limits: a centre past ±200 is clamped and the rest moves into the servo's curve.
        val clamped = text(build(tpl.replaceFirst("<Centre>0</Centre>", "<Centre>260</Centre>")))
        // 260 is 60 past the 200 limit, so the field is stored as 200 and the curve with index 5
        // is expected to start at -1440.
        assertTrue(clamped.contains("<Name>Aileron L</Name><Centre>200</Centre>"))
        assertEquals(-1440, curve(clamped, 5).first())
        // Reversal: a wing curve against its expected slope is mirrored, unless the servos are reversed.
        val rising = curve(tpl, 6).reversed().joinToString("") { "<POINT><Point>$it</Point></POINT>" }
        val wrong = tpl.replace(Regex("(<CURVE><Index>6</Index>).*?(</CURVE>)"), "$1$rising$2")
        val mirrored = build(wrong)
        assertEquals(listOf(6), mirrored.normalizedCurves)
        // After mirroring, the output curve must equal the template's original points.
        assertEquals(curve(tpl, 6), curve(text(mirrored), 6))
        val kept = build(wrong, reversed = true)
        // With reversed servos the reversed slope is the expected one, so nothing is normalized
        // and the curve is written as given.
        assertTrue(kept.normalizedCurves.isEmpty())
        assertEquals(curve(wrong, 6), curve(text(kept), 6))
        // Differential: the aileron function gets mode 2 and the percentage in every flex tag.
        val diff = build(tpl, differential = 30)
        assertEquals(30, diff.differentialApplied)
        assertTrue(text(diff).contains("<Name>Aileron</Name><GlobalCurveIdx>0</GlobalCurveIdx><ControlDifferential>2<"))
        // The percentage 30 must appear in exactly three FlexDifferential tags.
        assertEquals(3, Regex("<FlexDifferential\\w+>30<").findAll(text(diff)).count())
    }

    @Test
    fun buildAndVerifyRefuseBrokenFiles() {
        val tpl = template()
        // Without a Modelname tag, build throws IllegalArgumentException. For truncated XML,
        // verify only has to fail with some exception.
        assertTrue(runCatching { build(String(tpl).replace("Modelname", "Title")) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { FileVerify.verify(tpl, "<MODEL><Modelname>x".toByteArray()) }.isFailure)
    }
}
