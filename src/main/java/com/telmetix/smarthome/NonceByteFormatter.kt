package com.telmetix.smarthome

/**
 * Formats one nonce byte as two lowercase hex digits.
 */
val NonceByteFormatter: (Byte) -> CharSequence = { b ->
        String.format("%02x", b)
}
