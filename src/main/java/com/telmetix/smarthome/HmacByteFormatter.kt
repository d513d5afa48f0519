package com.telmetix.smarthome

/**
 * Formats one HMAC byte as two lowercase hex digits.
 */
val HmacByteFormatter: (Byte) -> CharSequence = { b ->
        String.format("%02x", b)
}
