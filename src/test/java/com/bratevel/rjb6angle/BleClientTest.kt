/*
 * Checks BleClient and NusPayloadParser under Robolectric. SensorStandIn answers the client's scan
 * and connection, the main looper is idled so posted callbacks run, and then the Listener's last
 * snapshot or status list is asserted. A separate case feeds the parser byte chunks directly,
 * without Bluetooth.
 */
package com.bratevel.rjb6angle

import org.robolectric.RuntimeEnvironment
import com.bratevel.rjb6angle.stubs.SensorStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BleClientTest {

    @Test
    fun notificationFromSensorReachesListenerWithParsedAngle() {
        val context = RuntimeEnvironment.getApplication()
        val sensor = SensorStandIn(context)
        sensor.enableBluetooth()
        var last: List<BleClient.SensorSnapshot> = emptyList()
        val client = BleClient(context, object : BleClient.Listener {
            override fun onSensorsChanged(sensors: List<BleClient.SensorSnapshot>) { last = sensors }
            override fun onStatus(status: String) = Unit
        })
        client.start()
        sensor.advertise("AA:BB:CC:DD:EE:01", "RJB6 1A2B.3C4D")
        // The one-second idle lets the connection that the sensor posts to the main looper run.
        // Before that, sendAngles finds no GATT and returns false.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        // The sensor sends A-3.25B-12.50, that is Y and then the negated X, so the parser must
        // undo the sign to get back 12.5 and -3.25.
        assertTrue(sensor.sendAngles("AA:BB:CC:DD:EE:01", 12.5f, -3.25f))
        ShadowLooper.idleMainLooper()
        val s = last.single()
        assertEquals(BleClient.SensorState.CONNECTED, s.state)
        assertEquals(12.5f, s.xDegrees!!, 0.001f)
        assertEquals(-3.25f, s.yDegrees!!, 0.001f)
    }

    @Test
    fun failedScanIsStartedAgain() {
        val context = RuntimeEnvironment.getApplication()
        SensorStandIn(context).enableBluetooth()
        val statuses = mutableListOf<String>()
        val client = BleClient(context, object : BleClient.Listener {
            override fun onSensorsChanged(sensors: List<BleClient.SensorSnapshot>) = Unit
            override fun onStatus(status: String) { statuses += status }
        })
        client.start()
        ShadowLooper.idleMainLooper()
        // Statuses from the first scan are dropped, so only what follows the failure is compared.
        statuses.clear()
        val scanner = context.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
        // Every registered scan callback is told the scan failed. The expected result is a single
        // fresh scanning status after the idle.
        Shadow.extract<ShadowBluetoothLeScanner>(scanner).scanCallbacks.toList().forEach { it.onScanFailed(2) }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(listOf("Scanning for Mr MPX sensors…"), statuses)
    }

    @Test
    fun payloadSplitInsideTheBDigitsIsReassembled() {
        val parser = NusPayloadParser()
        // No newline has arrived yet, so nothing is emitted and the partial "B-3" is held.
        assertEquals(emptyList<AngleSample>(), parser.feed("A+12.5B-3".toByteArray()))
        // The second chunk completes "A+12.5B-34.25". Negating B gives 34.25 first and A gives
        // 12.5 second, while the trailing "A-1" waits for its newline.
        assertEquals(listOf(AngleSample(34.25f, 12.5f)), parser.feed("4.25\nA-1".toByteArray()))
    }
}
