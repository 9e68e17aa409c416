/*
 * Discovers sensors by name through an unfiltered BLE scan, keeps up to MAX_SENSORS of them in a
 * table keyed by address, and connects to each through a staggered queue. A found address passes
 * from onDeviceFound to enqueueConnect and pumpConnectQueue, then through the GATT callback to
 * service discovery and a notification subscription, and each notification then goes to
 * handleData. A disconnect closes the GATT handle and starts a one-second retry loop of up to
 * MAX_CONNECT_ATTEMPTS connects. Changes end in emit or emitStatus, which post snapshots and a
 * status line to the listener on the main looper. GATT callbacks are handed to the main looper
 * first, so only it touches the tables. stop cancels pending handler tasks and clears every table
 * except the ignored set.
 */
package com.bratevel.rjb6angle

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Collections
import java.util.UUID

/**
 * Scans for RJB6 advertisers, connects to each (up to [MAX_SENSORS]), subscribes
 * to the NUS TX characteristic, and exposes live per-sensor X/Y joint angles.
 */
@SuppressLint("MissingPermission")
class BleClient(context: Context, private val listener: Listener) {

  /**
   * Both callbacks are invoked only through mainHandler.post, so they run on the main looper.
   */
  interface Listener {
    fun onSensorsChanged(sensors: List<SensorSnapshot>)
    fun onStatus(status: String)
  }

  enum class SensorState { CONNECTING, CONNECTED, DISCONNECTED }

  /**
   * Immutable copy of one SensorEntry built in emit, so the listener never holds the mutable
   * entries; angles stay null until the first decoded frame.
   */
  data class SensorSnapshot(
    val address: String,
    val name: String,
    val suffix: String,
    val state: SensorState,
    val xDegrees: Float?,
    val yDegrees: Float?,
    /** 0 until the first decoded frame. */
    val lastSampleAtMillis: Long = 0L,
  )

  /**
   * Mutable per-sensor record that exists only while the address is acquired; each entry owns its
   * own parser, so partial frames from one sensor are never mixed with another's bytes.
   */
  private class SensorEntry(
    val name: String,
    val suffix: String,
    var state: SensorState = SensorState.CONNECTING,
    var gatt: BluetoothGatt? = null,
    val parser: NusPayloadParser = NusPayloadParser(),
    var xDegrees: Float? = null,
    var yDegrees: Float? = null,
    var lastSampleAtMillis: Long = 0L,
    /** GATT connects issued since the last successful subscribe or fresh advertisement. */
    var connectAttempts: Int = 0,
    /** True once CCCD notifications are enabled. */
    var subscribed: Boolean = false,
  )

  private val appContext = context.applicationContext
  private val mainHandler = Handler(Looper.getMainLooper())
  private val bluetoothAdapter =
    (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

  /**
   * Acquired sensors in insertion order, so snapshots list sensors in the order they were
   * acquired; its size is what MAX_SENSORS caps.
   */
  private val sensors = LinkedHashMap<String, SensorEntry>()
  /** address → advertised name, learned from scans even while not connected (direct re-acquire). */
  private val knownSensors = LinkedHashMap<String, String>()
  /**
   * Addresses that have a retry posted on mainHandler; this stops scheduleReconnect from stacking
   * duplicate timers for one sensor.
   */
  private val reconnectPending = mutableSetOf<String>()
  /**
   * RJB6 advertisers seen during a scan while all [MAX_SENSORS] slots are taken.
   * We surface a count instead of silently dropping them.
   */
  private val extraMatches = mutableSetOf<String>()
  /**
   * Addresses the user deleted. Scans skip them until they are explicitly un-ignored.
   */
  private val ignoredAddresses: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

  // Connects are started one at a time, spaced by CONNECT_STAGGER_MS.
  private val connectQueue = ArrayDeque<String>()
  /**
   * Addresses whose connectGatt was issued and that have not yet had a connection state change;
   * together with connectQueue this blocks a second concurrent connect.
   */
  private val connecting = mutableSetOf<String>()
  private var connectPumpScheduled = false

  private var running = false
  private var scanning = false

  /** Start scanning + auto-connect. */
  fun start() {
    if (running) return
    // running stays false here, so a later start call can try again once Bluetooth is on.
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
      postStatus("Bluetooth is off — turn it on")
      return
    }
    running = true
    startScan()
  }

  /** Stop scanning, drop all connections, and clear state. */
  fun stop() {
    running = false
    // Cancels pending connect pumps and reconnect timers, and also drops any listener posts that
    // have not run yet.
    mainHandler.removeCallbacksAndMessages(null)
    connectPumpScheduled = false
    stopScan()
    sensors.values.forEach { it.gatt?.close() }
    sensors.values.forEach { it.gatt = null }
    sensors.clear()
    knownSensors.clear()
    reconnectPending.clear()
    connectQueue.clear()
    connecting.clear()
    extraMatches.clear()
  }

  /**
   * Drops every acquired sensor, restarts the scan and directly re-acquires the
   * known, non-ignored sensors. Starts the client if it isn't running.
   */
  fun rescan() {
    if (!running) {
      start()
      return
    }
    // removeSensor mutates sensors, so the keys are copied before iterating.
    sensors.keys.toList().forEach { removeSensor(it) }
    extraMatches.clear()
    stopScan()
    startScan()
    // Re-acquires from knownSensors in the order they were first seen, skipping ignored addresses,
    // without waiting for a new advertisement, until MAX_SENSORS slots are filled.
    knownSensors.forEach { (address, name) ->
      if (address in ignoredAddresses || sensors.size >= MAX_SENSORS || address in sensors) return@forEach
      // Example: "RJB6 12" gives suffix "12", and "MRMPX 3" gives "3"; a name with neither prefix
      // is kept whole.
      val suffix = name.removePrefix("RJB6 ").removePrefix("MRMPX ")
      sensors[address] = SensorEntry(name = name, suffix = suffix)
      Log.i(TAG, "Rescan: direct re-acquire of $name ($address)")
      enqueueConnect(address)
    }
    emitStatus()
  }

  /**
   * Addresses the user deleted — never auto-acquired until explicitly un-ignored.
   */
  fun setIgnoredAddresses(addresses: Set<String>) {
    // Locked as a whole so the scan callback never sees a half-replaced set between clear and the
    // adds.
    synchronized(ignoredAddresses) {
      ignoredAddresses.clear()
      addresses.forEach { ignoredAddresses.add(it) }
    }
    // Drop anything currently acquired so it stops re-asserting itself in scan results.
    addresses.forEach { removeSensor(it) }
  }

  fun ignoreAddress(address: String) {
    ignoredAddresses.add(address)
    removeSensor(address)
  }

  fun unignoreAddress(address: String) {
    ignoredAddresses.remove(address)
  }

  /** Tear down one acquired sensor (profile deleted or address ignored). */
  private fun removeSensor(address: String) {
    val entry = sensors.remove(address)
    if (entry == null) {
      // An unacquired address may still be counted as an extra in range, so it is removed there
      // and the count is refreshed.
      if (extraMatches.remove(address)) emitStatus()
      return
    }
    connectQueue.remove(address)
    connecting.remove(address)
    reconnectPending.remove(address)
    extraMatches.remove(address)
    entry.gatt?.apply {
      // Each call is wrapped separately so a failing disconnect still lets close release the
      // handle.
      runCatching { disconnect() }
      runCatching { close() }
    }
    entry.gatt = null
    Log.i(TAG, "Sensor removed (deleted): $address")
    emit()
  }

  private fun startScan() {
    val scanner = bluetoothAdapter?.bluetoothLeScanner
    if (scanner == null) {
      postStatus("BLE scanner unavailable")
      return
    }
    // The scanning flag keeps a second startScan from registering the same callback twice.
    if (scanning) return
    scanning = true
    postStatus("Scanning for Mr MPX sensors…")
    // No scan filter: devices are matched by name in onScanResult.
    val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
    scanner.startScan(null, settings, scanCallback)
  }

  private fun stopScan() {
    if (!scanning) return
    scanning = false
    bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
  }

  private fun onDeviceFound(address: String, name: String) {
    if (address in ignoredAddresses) return
    knownSensors[address] = name // remember for direct re-acquire after delete
    // An acquired sensor only re-enters the queue when it is DISCONNECTED; CONNECTING or CONNECTED
    // entries ignore repeat advertisements.
    sensors[address]?.let { existing ->
      if (existing.state == SensorState.DISCONNECTED) {
        existing.connectAttempts = 0 // fresh advertisement = fresh attempt budget
        if (address !in connectQueue && address !in connecting) enqueueConnect(address)
      }
      return
    }
    // Example: with 8 sensors acquired, a ninth address is added to extraMatches once, and later
    // advertisements from it change nothing.
    if (sensors.size >= MAX_SENSORS) {
      // All slots taken — surface the extra rather than drop it silently.
      if (extraMatches.add(address)) {
        Log.i(TAG, "Extra RJB6 in range (not connected): $name ($address)")
        emitStatus()
      }
      return
    }
    val suffix = name.removePrefix("RJB6 ").removePrefix("MRMPX ")
    sensors[address] = SensorEntry(name = name, suffix = suffix)
    Log.i(TAG, "RJB6 device found: $name ($address) — connecting")
    emit()
    enqueueConnect(address)
  }

  private val scanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      // Devices with no name in either the device record or the scan record are skipped.
      val name = result.device.name ?: result.scanRecord?.deviceName ?: return
      if (!isSensorDeviceName(name)) return
      if (result.device.address in ignoredAddresses) return
      onDeviceFound(result.device.address, name)
    }

    override fun onScanFailed(errorCode: Int) {
      Log.w(TAG, "Scan failed: $errorCode")
      // The failed scan is not running, so the retry's startScan must not see it as started.
      scanning = false
      mainHandler.postDelayed({ if (running) startScan() }, RECONNECT_DELAY_MS)
    }
  }

  private val gattCallback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      if (postedToMain { onConnectionStateChange(gatt, status, newState) }) return
      val address = gatt.device.address
      val entry = sensors[address] ?: return
      // Any state change ends the in-flight connect, which lets enqueueConnect queue this address
      // again.
      connecting.remove(address)
      when (newState) {
        BluetoothGatt.STATE_CONNECTED -> {
          Log.i(TAG, "Connected to $address")
          entry.state = SensorState.CONNECTED
          entry.gatt = gatt
          emit()
          gatt.discoverServices()
        }
        BluetoothGatt.STATE_DISCONNECTED -> {
          Log.i(TAG, "Disconnected from $address (status=$status)")
          // The handle is closed on every disconnect, so each retry opens a new GATT client
          // through connectGatt.
          entry.gatt?.close()
          entry.gatt = null
          entry.subscribed = false
          entry.state = SensorState.DISCONNECTED
          emit()
          if (running) scheduleReconnect(address)
        }
      }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      if (postedToMain { onServicesDiscovered(gatt, status) }) return
      val address = gatt.device.address
      val entry = sensors[address] ?: return
      // Each failure path disconnects, which leads to STATE_DISCONNECTED and the retry loop.
      if (status != BluetoothGatt.GATT_SUCCESS) {
        Log.w(TAG, "Service discovery failed for $address")
        gatt.disconnect()
        return
      }
      val service = gatt.getService(SERVICE_UUID)
      if (service == null) {
        Log.w(TAG, "RJB6 service not found on $address")
        gatt.disconnect()
        return
      }
      val txChar = service.getCharacteristic(TX_CHARACTERISTIC_UUID)
      if (txChar == null) {
        Log.w(TAG, "TX characteristic not found on $address")
        gatt.disconnect()
        return
      }
      gatt.setCharacteristicNotification(txChar, true)
      // Writing ENABLE_NOTIFICATION_VALUE to this descriptor asks the peripheral to send
      // notifications; without the descriptor only the local notification flag is set.
      txChar.getDescriptor(CCC_DESCRIPTOR_UUID)?.let { cccd ->
        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt.writeDescriptor(cccd)
      }
      // CCCD enabled = subscribed.
      entry.subscribed = true
      entry.connectAttempts = 0
      Log.i(TAG, "Subscribed to TX notifications on $address")
      emit()
    }

    // Older callback form, in which the value is read from the characteristic; the overload below
    // receives the value as a parameter.
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic
    ) {
      if (characteristic.uuid != TX_CHARACTERISTIC_UUID) return
      handleData(gatt.device.address, characteristic.value)
    }

    override fun onCharacteristicChanged(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray
    ) {
      if (characteristic.uuid != TX_CHARACTERISTIC_UUID) return
      handleData(gatt.device.address, value)
    }
  }

  /**
   * Retries the connect every [RECONNECT_DELAY_MS] while the sensor stays disconnected, until it
   * has had [MAX_CONNECT_ATTEMPTS] connects.
   */
  private fun scheduleReconnect(address: String) {
    // add returns false when a timer is already pending, so one sensor has at most one loop at a
    // time.
    if (!reconnectPending.add(address)) return
    mainHandler.postDelayed({
      reconnectPending.remove(address)
      if (!running) return@postDelayed
      val entry = sensors[address] ?: return@postDelayed
      // enqueueConnect moves the entry to CONNECTING, so the loop stops on the next tick unless
      // the connect has already failed again.
      // After MAX_CONNECT_ATTEMPTS failed connects the loop ends; a fresh advertisement starts it
      // again with a new budget.
      if (entry.state == SensorState.DISCONNECTED && entry.connectAttempts < MAX_CONNECT_ATTEMPTS) {
        enqueueConnect(address)
        scheduleReconnect(address)
      }
    }, RECONNECT_DELAY_MS)
  }

  /** Queue a connect for an acquired sensor unless one is already queued or in flight. */
  private fun enqueueConnect(address: String) {
    val entry = sensors[address] ?: return
    // Repeat calls while a connect is queued or in flight leave the state and queue unchanged.
    if (address in connectQueue || address in connecting) return
    entry.state = SensorState.CONNECTING
    connectQueue.addLast(address)
    emit()
    pumpConnectQueue()
  }

  /**
   * Start queued connects one at a time with a small gap between each.
   */
  private fun pumpConnectQueue() {
    // At most one pump task is posted at a time; run clears the flag before it reschedules itself.
    if (connectPumpScheduled || connectQueue.isEmpty()) return
    connectPumpScheduled = true
    // Example: three addresses queued together start connecting at about 400, 800 and 1200 ms.
    mainHandler.postDelayed(object : Runnable {
      override fun run() {
        connectPumpScheduled = false
        if (!running) return
        val address = connectQueue.removeFirstOrNull() ?: return
        val entry = sensors[address] ?: return
        val device = bluetoothAdapter?.getRemoteDevice(address) ?: return
        entry.connectAttempts += 1
        connecting.add(address)
        entry.gatt = device.connectGatt(appContext, false, gattCallback)
        // Keep the pump moving for any other queued sensors.
        if (connectQueue.isNotEmpty()) pumpConnectQueue()
      }
    }, CONNECT_STAGGER_MS)
  }

  /**
   * GATT callbacks arrive on a binder thread; this hands [block] to the main looper, the one thread
   * that touches the tables, and is false when the caller is already on it.
   */
  private fun postedToMain(block: () -> Unit): Boolean {
    if (Looper.myLooper() == Looper.getMainLooper()) return false
    mainHandler.post(block)
    return true
  }

  private fun handleData(address: String, bytes: ByteArray) {
    if (postedToMain { handleData(address, bytes) }) return
    val entry = sensors[address] ?: return
    var sawSample = false
    // One notification can yield zero or more samples; only the last sample's angles are kept, and
    // emit runs once per notification.
    for (sample in entry.parser.feed(bytes)) {
      entry.xDegrees = sample.xDegrees
      entry.yDegrees = sample.yDegrees
      entry.lastSampleAtMillis = System.currentTimeMillis()
      sawSample = true
    }
    if (sawSample) emit()
  }

  private fun emit() {
    val snapshot = sensors.map { (address, e) ->
      SensorSnapshot(
        address, e.name, e.suffix, e.state, e.xDegrees, e.yDegrees, e.lastSampleAtMillis
      )
    }
    // The snapshot is built before posting, so the listener sees the state as it was at this call.
    mainHandler.post { listener.onSensorsChanged(snapshot) }
    emitStatus()
  }

  private fun emitStatus() {
    val connected = sensors.values.count { it.state == SensorState.CONNECTED }
    // Example: 3 connected and 2 extras gives "3 of 8 sensors connected · 2 more in range"; an
    // empty table shows the scanning text.
    val status = when {
      sensors.isEmpty() -> "Scanning for Mr MPX sensors…"
      extraMatches.isEmpty() -> "$connected of $MAX_SENSORS sensors connected"
      else -> "$connected of $MAX_SENSORS sensors connected · ${extraMatches.size} more in range"
    }
    postStatus(status)
  }

  private fun postStatus(status: String) {
    mainHandler.post { listener.onStatus(status) }
  }

  companion object {
    private const val TAG = "RjbBle"
    const val MAX_SENSORS = 8
    private const val RECONNECT_DELAY_MS = 1_000L
    private const val MAX_CONNECT_ATTEMPTS = 6

    private const val CONNECT_STAGGER_MS = 400L
    private val CCC_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  }
}
