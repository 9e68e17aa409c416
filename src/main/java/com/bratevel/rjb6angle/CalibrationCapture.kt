/*
 * Decides whether a calibration feed is live and whether captured bounds are far enough from zero
 * to store, and stages captures before they replace stored bounds. PanelSource holds the latest
 * feed state, and its isLive answer is what Session's capture methods take as their live flag.
 * Session keeps staged and stored bounds apart, so captures never touch stored values until
 * commit, commitZeroOnly or clear. commit reuses the object-level storeBlock check against the
 * staged zero, after first requiring isComplete.
 */
package com.bratevel.rjb6angle

import kotlin.math.abs

/**
 * Calibration capture logic with no Android framework dependency: the
 * throw guard, the store-block check, the live-ness gate and the
 * staging session.
 */
object CalibrationCapture {

    /** Smallest deflection from zero, in degrees, that counts as a throw. */
    const val MIN_THROW_DEGREES = 0.1f

    /** Stale threshold from the last sample. */
    const val STALE_AFTER_MS = 15_000L

    /**
     * True when [deflectionDegrees] may stand as a bound. Strict
     * comparison: a deflection of exactly [MIN_THROW_DEGREES] does not pass.
     */
    fun isRealThrow(deflectionDegrees: Float): Boolean =
        abs(deflectionDegrees) > MIN_THROW_DEGREES

    /** Why a calibration cannot be stored: a bound that is not a throw. */
    enum class StoreBlock {
        MAX_PLUS_NOT_A_THROW,
        MAX_MINUS_NOT_A_THROW
    }

    /**
     * Returns null when the block is safe to store, otherwise the FIRST
     * failing bound. A null bound means never captured and does not block.
     */
    fun storeBlock(
        zero: Float,
        maxPlus: Float?,
        maxMinus: Float?
    ): StoreBlock? = when {
        // Deflection is measured from the zero, so maxPlus 5.05 with zero 5.0 gives about 0.05 and
        // blocks. The plus bound is checked first, so when both bounds fail only
        // MAX_PLUS_NOT_A_THROW is reported.
        maxPlus != null && !isRealThrow(maxPlus - zero) ->
            StoreBlock.MAX_PLUS_NOT_A_THROW
        // The sign of the deflection does not matter because isRealThrow takes the absolute value,
        // so maxMinus -3.0 against zero 0.0 gives 3.0 and passes.
        maxMinus != null && !isRealThrow(maxMinus - zero) ->
            StoreBlock.MAX_MINUS_NOT_A_THROW
        else -> null
    }

    /**
     * Live when connected, a sample has been received ([lastSampleAtMillis]
     * greater than zero) and that sample is no older than [STALE_AFTER_MS].
     */
    fun isLive(
        connected: Boolean,
        lastSampleAtMillis: Long,
        nowMillis: Long
    ): Boolean =
        connected &&
            lastSampleAtMillis > 0L &&
            nowMillis - lastSampleAtMillis <= STALE_AFTER_MS

    /**
     * True when a zero exists and exactly one maximum was captured, by
     * EITHER direction.
     */
    fun isOneSided(
        zero: Float?,
        maxPlus: Float?,
        maxMinus: Float?
    ): Boolean {
        // Without a zero the maxima have nothing to be measured against, so the answer is false
        // even when exactly one maximum is set.
        if (zero == null) return false
        // Comparing the two null checks for inequality acts as an exclusive or: it is true when
        // one maximum is null and the other is not.
        return (maxPlus == null) != (maxMinus == null)
    }

    /**
     * The last value, sample time and connection state delivered for one
     * calibration panel.
     */
    class PanelSource {
        /**
         * The setters are private, so update is the only way to change value, sample time and
         * connection state, and it sets all three together.
         */
        var value: Float? = null
            private set
        var sampleAtMillis: Long = 0L
            private set
        var connected: Boolean = false
            private set

        fun update(value: Float?, sampleAtMillis: Long, connected: Boolean) {
            this.value = value
            this.sampleAtMillis = sampleAtMillis
            this.connected = connected
        }

        /**
         * sampleAtMillis starts at 0, so a fresh source is never live until update supplies a
         * positive sample time.
         */
        fun isLive(nowMillis: Long): Boolean =
            CalibrationCapture.isLive(connected, sampleAtMillis, nowMillis)
    }

    /**
     * The staging block. Captures change only the staged bounds; the
     * stored bounds change on [commit], [commitZeroOnly] or [clear].
     */
    class Session(
        storedZero: Float?,
        storedMaxPlus: Float?,
        storedMaxMinus: Float?
    ) {
        /**
         * Staged and stored fields both start from the constructor arguments, so a session opened
         * on existing bounds can commit after recapturing only one of them.
         */
        var stagedZero: Float? = storedZero
            private set
        var stagedMaxPlus: Float? = storedMaxPlus
            private set
        var stagedMaxMinus: Float? = storedMaxMinus
            private set

        var storedZero: Float? = storedZero
            private set
        var storedMaxPlus: Float? = storedMaxPlus
            private set
        var storedMaxMinus: Float? = storedMaxMinus
            private set

        /** Complete = zero plus at least one maximum. */
        val isComplete: Boolean
            get() = stagedZero != null &&
                (stagedMaxPlus != null || stagedMaxMinus != null)

        /** False when the press was dropped because the feed is not live. */
        fun captureZero(value: Float, live: Boolean): Boolean {
            // A dropped press leaves the previous staged zero in place.
            if (!live) return false
            stagedZero = value
            return true
        }

        fun captureMaxPlus(value: Float, live: Boolean): Boolean {
            if (!live) return false
            stagedMaxPlus = value
            return true
        }

        fun captureMaxMinus(value: Float, live: Boolean): Boolean {
            if (!live) return false
            stagedMaxMinus = value
            return true
        }

        /** Empties every staged and stored field. */
        fun clear() {
            // Clearing also empties the stored bounds directly, with no commit needed.
            stagedZero = null
            stagedMaxPlus = null
            stagedMaxMinus = null
            storedZero = null
            storedMaxPlus = null
            storedMaxMinus = null
        }

        /**
         * The reason the staged bounds cannot be stored, or null. Also null
         * when no zero is staged.
         */
        fun storeBlock(): StoreBlock? =
            stagedZero?.let {
                // With no staged zero this returns null, so a null result alone does not mean the
                // bounds can be stored; commit also checks isComplete.
                CalibrationCapture.storeBlock(it, stagedMaxPlus, stagedMaxMinus)
            }

        /**
         * The staged block becomes the stored block, but only when
         * [isComplete] and no [storeBlock] reason holds. Returns whether the
         * commit happened.
         */
        fun commit(): Boolean {
            // For example, zero 0.0 with maxPlus 0.05 is complete but blocked, so nothing is
            // copied and false is returned.
            if (!isComplete || storeBlock() != null) return false
            storedZero = stagedZero
            storedMaxPlus = stagedMaxPlus
            storedMaxMinus = stagedMaxMinus
            return true
        }

        /**
         * Stores only the staged zero, leaving the stored maxima untouched.
         * Returns false when no zero is staged.
         */
        fun commitZeroOnly(): Boolean {
            // The store-block check is not run here, so the stored maxima are kept while their
            // deflection is now measured against a different zero.
            val zero = stagedZero ?: return false
            storedZero = zero
            return true
        }
    }
}
