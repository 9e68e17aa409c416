/*
 * Stand-in for the BLE angle sensors, which are devices and are not rebuilt here. Under
 * Robolectric's Bluetooth shadows it answers BleClient's scan with sensors under the names it is
 * given, offers the Nordic UART service with its TX characteristic once BleClient connects, and
 * notifies "A<sign><deg>B<sign><deg>" payloads carrying the angles that its caller sets.
 */
package com.bratevel.rjb6angle.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bratevel.rjb6angle.SERVICE_UUID
import com.bratevel.rjb6angle.TX_CHARACTERISTIC_UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.util.Locale
import java.util.UUID

class SensorStandIn(context: Context) {

    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val gatts = mutableMapOf<String, BluetoothGatt>()

    /** Turns the phone's Bluetooth on, as the user would. */
    fun enableBluetooth() = shadowOf(adapter).setEnabled(true)

    /** Advertises one sensor to every running scan. */
    fun advertise(address: String, name: String) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            // The callback is set once connectGatt returns, so the sensor answers on the next turn.
            Handler(Looper.getMainLooper()).post { accept(address, gatt) }
        }
        val scanner = adapter.bluetoothLeScanner
        val result = ScanResult(device, null, -50, System.nanoTime())
        Shadow.extract<ShadowBluetoothLeScanner>(scanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun accept(address: String, gatt: BluetoothGatt) {
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(
            TX_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(tx)
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        shadow.addDiscoverableService(service)
        gatts[address] = gatt
        shadow.notifyConnection(address)
    }

    /** Notifies one payload with the given angles; false while the sensor is not connected. */
    fun sendAngles(address: String, xDegrees: Float, yDegrees: Float): Boolean {
        val gatt = gatts[address] ?: return false
        val tx = gatt.getService(SERVICE_UUID)?.getCharacteristic(TX_CHARACTERISTIC_UUID) ?: return false
        // The firmware sends A as the Y angle and B as the negated X angle.
        val payload = String.format(Locale.US, "A%+.2fB%+.2f\n", yDegrees, -xDegrees)
        Shadow.extract<ShadowBluetoothGatt>(gatt).gattCallback
            .onCharacteristicChanged(gatt, tx, payload.toByteArray())
        return true
    }

    companion object {
        private val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
